/*
 * Keeps the host and port of a hardware security module and exchanges command and reply packets
 * with it over one TCP socket. Calls go in order: SetUpConnection opens the socket and its data
 * streams, DealWith sends each command and reads the reply into the caller's buffer, and
 * TearDownConnection closes them. errCode is static, so every instance shares the error byte of
 * the last reply.
 */
package cymevik.hsmapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class HsmLink {
    private String hsmIp;
    private int    hsmPort;
    private Socket client;
    private DataInputStream readStream;
    private DataOutputStream writeStream;
    /**
     * Error byte from the latest DealWith reply, or 0 after a successful one.
     */
    public static byte  errCode;

//-----------------------------------------------------------------------------

	public HsmLink(String ip, int port){
		hsmIp=ip;
		hsmPort=port;
	}

	public HsmLink(String ip){
		//TCP连接，端口6666
		this(ip, 6666);
	}

	public HsmLink(){
		//默认连接到192.168.6.212
		this("192.168.6.212");
	}

    public void getConfig(String ip,int port) {
		ip = hsmIp;
		port = hsmPort;

    }

    /**
     * 设置服务器IP和端口号
     */
    public void setConfig(String ip,int port) {
		// Takes effect at the next SetUpConnection; a socket that is already open keeps its old
		// address.
		hsmIp = ip;
		hsmPort = port;
    }

    /**
     * 建立服务器连接
     */
    public void SetUpConnection() throws Exception{
       try {
          client = new Socket(hsmIp, hsmPort);
          readStream = new DataInputStream(client.getInputStream());
          writeStream = new DataOutputStream(client.getOutputStream());
       }
       catch(UnknownHostException uhe) {
          throw new Exception("Error setting up socket connection: unknown host at "+hsmIp+":"+hsmPort);
       }
       catch(IOException ioe) {
          throw new Exception("Error setting up socket connection: "+ioe);
       }
    }

    /**
     * 发送命令及接收应答
     * @param WriteData        写的数据
     * @param write_len        写的长度
     * @param DataBuff         读出数组
     * @param read_len         成功应答的长度（0：只读到状态字节）
     * @param Start_read_index 起始读的索引
     */
    public void DealWith(byte[] WriteData, int write_len, byte[] DataBuff,
                         int read_len,int Start_read_index) throws Exception {
       try {
          writeStream.write(WriteData, 0, write_len);
          writeStream.flush();
          // 读到状态字节，再读到错误码，或读满应答的read_len字节
          int got=0;
          // Reads until the status byte at Start_read_index has arrived. A status of 0x41 means
          // success, and the loop then waits for read_len bytes in total; any other status waits
          // only for the error byte after it. For example, with index 2 and read_len 10 it stops
          // at 10 bytes on 0x41 and at 4 bytes otherwise. A single read may fill DataBuff beyond
          // that point.
          while(got<=Start_read_index||got<(DataBuff[Start_read_index]!=0X41?Start_read_index+2:read_len)){
             int n=readStream.read(DataBuff,got,DataBuff.length-got);
             if(n==-1) throw new IOException("connection closed after "+got+" bytes");
             got+=n;
          }
          if(DataBuff[Start_read_index]!=0X41) {
             // This exception is caught by the generic handler below and wrapped, so callers get
             // it as the cause.
             errCode = DataBuff[Start_read_index+1];
             throw new Exception("Error Code : "+errCode);
          }
          errCode = 0;
       }
       catch(IOException ioe) {
          throw new Exception("Error reading from server "+ioe);
       }catch(Exception ex){
           throw new Exception(ex);
       }
    }

    /**
     * 关闭服务器连接
     */
    public void TearDownConnection() throws Exception {
       try {
          // Throws NullPointerException if SetUpConnection never succeeded, since the streams are
          // still null.
          writeStream.close();
          readStream.close();
          client.close();
       }
       catch(IOException ioe) {
          throw new Exception("Error tearing down socket connection: "+ioe);
       }
    }
}
