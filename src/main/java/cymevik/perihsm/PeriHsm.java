/*
 * Computes MACs and generates or re-encrypts PIN blocks for terminals, branches and a PPK key,
 * using an HSM reached through JricCmd and a separate EBIP lookup service. Init must run first: it
 * fills the static host, port and timeout fields from two config files and creates the shared
 * JricCmd. Every public operation except GenPinPPK validates its IDs and pads each to sixteen
 * characters with 'f'. It then asks EBIP for the random number tied to each padded ID over a fresh
 * socket, and passes the IDs, random numbers and fixed key-table indexes to one or two HSM calls.
 * A nonzero HSM return code, or a reply of sixteen 'e' characters, becomes an Exception, and
 * results come back as Strings built from 16-byte buffers.
 */
package cymevik.perihsm;

import cymevik.hsmapi.JricCmd;

import java.io.IOException;

/**
 * All state is static, so one configuration and one JricCmd serve every caller in the JVM.
 */
public class PeriHsm {
	
	static final boolean VERBOSE = false;

	/**
	 * Filled by Init with the text after each key, so a line 'PORT=8000' yields '8000'; HsmPort is
	 * parsed as an int when the HSM client is built.
	 */
	static String HsmMainHost=null;
	static String HsmBackHost=null;
	static String HsmPort=null;
	static String HsmTimeOut=null;
	/**
	 * EbipPort and EbipTimeOut are parsed as ints on every lookup; the timeout becomes the socket
	 * read timeout in milliseconds.
	 */
	static String EbipHost=null;
	static String EbipPort=null;
	static String EbipTimeOut=null;

	/**
	 * Fixed HSM key-table indexes chosen by direction in the PIN conversions: terminal sides use
	 * IDX_PK__BR, branch sides IDX_PK__HE, the personal PIN IDX_PPK__BE, and the MAC uses
	 * IDX_MK__HE.
	 */
	private static final short IDX_MK__HE = 36;  //MK密钥的Handle表索引
	private static final short IDX_PK__HE = 52;  //PK密钥的Handle表索引
	private static final short IDX_PK__BR = 49;  //PK密钥分支加密的索引
	private static final short IDX_PPK__BE = 66;  //PPK密钥的Handle表索引

	// 数据长度达到此值时，先做SHA1摘要再计算MAC
	private static final int MSG_BUF_LEN = 1024; 
	
	private static final short ZID_DAT_LEN=16;  //前置ID(zero) ＋ 对方要求对齐的f
	/**
	 * Terminal IDs must be exactly 8 characters; 8 'f' characters then make the 16-character ZID.
	 */
	private static final short TRM_COD_LEN=8;  //终端代码长度，不足部分以f补齐。
	/**
	 * Branch IDs must be exactly 4 characters; 12 'f' characters then make the 16-character ZID.
	 */
	private static final short ARE_COD_LEN=4;
	/**
	 * Input PIN blocks must be 16 characters, and every PIN result buffer holds 16 bytes.
	 */
	private static final short PIN_BLC_LEN=16;  //pinblock长度，16个字节。
	private static final short ATT_DAT_LEN=16;


	/**
	 * Created in Init and null until then, so a method that reaches an HSM call before Init fails
	 * with NullPointerException.
	 */
	private static JricCmd hsmCmd = null; // 与加密机通讯的实体类对象

	/**
	 * Prints only when VERBOSE is true, and VERBOSE is a compile-time false constant.
	 */
	private static void log(String msg) {
		if(PeriHsm.VERBOSE) System.out.println(msg);
	}
	
	/**
	 * 读取配置文件，初始化类静态参数,创建加密机命令对象.
	 * @throws Exception 
	 */
	public static void Init(String HsmConfFile,String EbipConfFile) throws Exception{
  		// Both files are parsed the same way: each line is tested against every key, and a match
  		// keeps the rest of the line after the key's fixed length, so 'TIMEOUT=3000' yields
  		// '3000'. A later matching line overwrites an earlier one.
  		java.io.RandomAccessFile hsmconfF=null;
		java.io.RandomAccessFile ebipconfF=null;

		try{
			java.io.File hsmf = new java.io.File(HsmConfFile);
			if ( hsmf.exists()==true && hsmf.isFile()==true && 
					hsmf.canRead()==true ) {
				hsmconfF = new java.io.RandomAccessFile(hsmf,"r");
				// Reads until the file pointer reaches the file length, so the final line is read
				// even without a trailing newline.
				while ( hsmconfF.getFilePointer() < hsmconfF.length() ) {
					String hsmRdLine = hsmconfF.readLine();
					if ( hsmRdLine.indexOf("MAIN=") !=-1 ) {
						PeriHsm.HsmMainHost=hsmRdLine.substring(5);
					}
					if ( hsmRdLine.indexOf("BACK=") !=-1 ) {
						PeriHsm.HsmBackHost=hsmRdLine.substring(5);
					}
					if ( hsmRdLine.indexOf("PORT=") !=-1 ) {
						PeriHsm.HsmPort=hsmRdLine.substring(5);
					}
					if ( hsmRdLine.indexOf("TIMEOUT=") !=-1 ) {
						PeriHsm.HsmTimeOut=hsmRdLine.substring(8);
					}
				}
				hsmconfF.close();
			} else {
				throw new Exception ("无法打开"+HsmConfFile);
			}


			// The HSM client is built as soon as the HSM file is parsed and before the EBIP file
			// is read. A missing or non-numeric PORT throws NumberFormatException here, leaving
			// the EBIP fields unset.
			PeriHsm.hsmCmd= new JricCmd(0, 
					PeriHsm.HsmMainHost,Integer.parseInt(HsmPort));

			java.io.File ebipf = new java.io.File(EbipConfFile);
			if ( ebipf.exists()==true && ebipf.isFile()==true && 
					ebipf.canRead()==true ) {
				ebipconfF = new java.io.RandomAccessFile(ebipf,"r");
				while ( ebipconfF.getFilePointer() < ebipconfF.length() ) {
					String ebipRdLine = ebipconfF.readLine();
					if ( ebipRdLine.indexOf("EBIPHOST=") !=-1 ) {
						PeriHsm.EbipHost=ebipRdLine.substring(9);
					} 
					if ( ebipRdLine.indexOf("PORT=") !=-1) {
						PeriHsm.EbipPort=ebipRdLine.substring(5);
					} 
					if ( ebipRdLine.indexOf("TIMEOUT=") !=-1) {
						PeriHsm.EbipTimeOut=ebipRdLine.substring(8);
					} 
				}
				ebipconfF.close();
			} else {
				throw new Exception ("无法打开"+EbipConfFile);
			}

		} catch(Exception E) {
			throw E;
		} finally{
			// Files already closed in the try block are closed again here; closing a closed
			// RandomAccessFile has no effect.
			try{
				if(hsmconfF!=null) hsmconfF.close();
				if(ebipconfF!=null) ebipconfF.close();
			} catch(IOException E) {
				throw E ;
			}
		}
	}

	/**
	 * SHA1运算
	 * @throws Exception 
	 */
	private static byte[] SHA1Algo(byte tobeSHA1[]) throws Exception{

		// Returns the 20-byte SHA-1 digest of the whole array; any failure, including a null
		// array, is rethrown as a generic Exception.
		org.bouncycastle.crypto.Digest myDigest = null;
		byte[] myResult = new byte[20];

		try { 
			myDigest = new org.bouncycastle.crypto.digests.SHA1Digest();
			myDigest.update(tobeSHA1, 0, tobeSHA1.length);
			myDigest.doFinal(myResult,0);
		} catch(Exception E){
			throw new Exception("SHA1运算错.");
		}
		
		return myResult;
	}

	/**
	 * 按补齐后的ZID向EBIP查询，返回与之对应的随机数，
	 *         函数只在本类中使用.
	 * @throws Exception 
	 */
	private static String GetRnByZid(String Tid) throws Exception{
		// Uses one short-lived connection per lookup: it sends the padded ID as one line, reads
		// one line back and returns it unchanged. Callers compare that reply with sixteen 'e'
		// characters to detect an ID that has no random number.
		String retRN="";
		java.net.Socket socket=null;
		java.io.BufferedReader in=null;
		java.io.PrintWriter out=null;

		try{ 
			socket=new java.net.Socket(
					java.net.InetAddress.getByName( PeriHsm.EbipHost  ), 
					Integer.parseInt(PeriHsm.EbipPort));

			socket.setSoTimeout(Integer.parseInt(PeriHsm.EbipTimeOut));
			in = new java.io.BufferedReader(new java.io.InputStreamReader
					(socket.getInputStream())); 

			// Autoflush is on, so println sends the ID before readLine waits for the reply; a
			// reply slower than EbipTimeOut ms ends in SocketTimeoutException.
			out= new java.io.PrintWriter(new java.io.BufferedWriter
					(new java.io.OutputStreamWriter(socket.getOutputStream())),true);


			out.println( Tid );

			retRN = in.readLine();

			socket.close();
		} catch(Exception E) {
			throw E;
		} finally {
			try{
				if(socket!=null) socket.close();
			} catch(IOException E) {
				throw E;
			}
		}
		return retRN;
	}

	/**
	 * 用分前密钥计算MAC，数据过长时先做SHA1摘要.
	 * @throws Exception 
	 */
	public static String GenMacHq(byte dataTobeMAC[],String branchID) throws Exception{
		byte MAC16[]= new byte[16];

		String ZidDataStr=null;

		String rn = null;

		String pad="";
		int i;

		// The branch ID is checked before any network or HSM work, so a bad ID costs no EBIP
		// lookup.
		if (branchID==null || branchID.length()!=ARE_COD_LEN) {
			throw new Exception("GenMacHq: 分前ZID["+branchID+"]长度错.");
		}

		try{ 
			//构造ZIDDATA
			for (i=0; i<12 ; i++){
				pad +="f";
			}
			ZidDataStr = branchID + pad;

			//分前的随机数
			rn=PeriHsm.GetRnByZid( ZidDataStr );

			if(rn.compareTo("eeeeeeeeeeeeeeee")==0) {
				throw new Exception("GenMacHq: 没有分前["+branchID+"]的随机数.");
			}

			//产生MAC
			if ( dataTobeMAC.length >= MSG_BUF_LEN ) {
				byte[] tmpsha1 = PeriHsm.SHA1Algo(dataTobeMAC);
				if(hsmCmd.SecGnMacD(PeriHsm.IDX_MK__HE, ZidDataStr.getBytes(),
							rn.getBytes(),tmpsha1,(short)20,MAC16) !=0) {
					throw new Exception("GenMacHq: SecGnMacD产生MAC错.");
				} else {
					if ( PeriHsm.VERBOSE == true)  System.out.println(new String(MAC16));
				}
			} else {
				if(hsmCmd.SecGnMacD(PeriHsm.IDX_MK__HE, ZidDataStr.getBytes(),
							rn.getBytes(),dataTobeMAC,(short)dataTobeMAC.length,MAC16) !=0) {
					throw new Exception("GenMacHq: SecGnMacD产生MAC错.");
				} else {
					if ( PeriHsm.VERBOSE == true) System.out.println(new String(MAC16));
				}

			}
		} catch(Exception E) {
			throw E;
		}
		// The 16-byte MAC buffer is turned into a String with the platform default charset.
		return  (new String(MAC16));
	}

	/**
	 *  明文口令加密，并转换到分前密钥下.
	 * @throws Exception 
	 */
	public static String GenPinHq(String branchID,
			String CardNo,String Pin2Tobe) throws Exception {
		String ZidDataStr;
		String rn;

		byte pinString1[] = new byte[PIN_BLC_LEN];
		byte pinString2[] = new byte[PIN_BLC_LEN];

		String pad="";
		int i;

		if (branchID==null || branchID.length()!=ARE_COD_LEN) {
			throw new Exception("GenPinHq: 分前ZID["+branchID+"]长度错.");
		}

		// The card number must be exactly 16 characters and the clear PIN at most 14, because the
		// PIN length is passed as a short.
		if (CardNo.length() != 16 ) {
			throw new Exception("GenPinHq: 卡号["+CardNo+"]长度长度错.");
		}

		if (Pin2Tobe.length() > 14) {
			throw new Exception("GenPinHq: 口令长度["+Pin2Tobe.length()+"]超长.");
		}

		try {
			//构造ZIDDATA
			for (i=0; i<12 ; i++){
				pad +="f";
			}
			ZidDataStr = branchID + pad;

			//分前的随机数
			rn=PeriHsm.GetRnByZid(ZidDataStr);

			if(rn.compareTo("eeeeeeeeeeeeeeee")==0) {
				throw new Exception("GenPinHq: 没有分前["+branchID+"]的随机数.");
			}

			// Step one encrypts the clear PIN with the card number under IDX_PK__HE into
			// pinString1. Step two keeps that index but binds the block to the branch ZID and its
			// random number, and the second call consumes the first call's output.
			if(hsmCmd.SecGnPIN(Pin2Tobe.getBytes(),(short)Pin2Tobe.length(),
						CardNo.getBytes(),PeriHsm.IDX_PK__HE,pinString1) !=0) {
				throw new Exception("GenPinHq: SecGnPIN错.");
			} else {
				if (PeriHsm.VERBOSE==true) System.out.println(new String(pinString1));
			}
			
			//KEKF到KEKT 
			if(hsmCmd.SecConvPIN5(
						pinString1,PeriHsm.IDX_PK__HE,
						"0000000000000000".getBytes(), PeriHsm.IDX_PK__HE,
						ZidDataStr.getBytes(),rn.getBytes(),
						pinString2)
					!=0) {
				throw new Exception("GenPinHq: SecConvPIN5错.");
			} else {
				if(PeriHsm.VERBOSE==true) System.out.println(new String(pinString2));
			}
			
		} catch(Exception E) {
			throw E;
		}

		return new String(pinString2);
	}

	/**
	 * 终端间的口令加密，不涉及卡号,
	 *        Translate the form used by ATM into
	 *        the form used by a different ATM.
	 * @throws Exception 
	 */
	public static String ConvPinT2T(String trmZidf,String trmZidt,
			String pinBlkIn) throws Exception {
		String ZidDataStrF;
		String rnF;

		String ZidDataStrT;
		String rnT;

		byte pinString1[] = new byte[PIN_BLC_LEN];
		byte pinString2[] = new byte[PIN_BLC_LEN]; 


		String pad="";
		int i;
		
		if (trmZidf==null || trmZidf.length()!=TRM_COD_LEN ) {
			throw new Exception(
					"ConvPinT2T: 终端ZID1["+trmZidf+"]长度错.");
		}
		
		if (trmZidt==null || trmZidt.length()!=TRM_COD_LEN ) {
			throw new Exception(
					"ConvPinT2T: 终端ZID2["+trmZidt+"长度]错.");
		}
		
		if (pinBlkIn.length() != PeriHsm.PIN_BLC_LEN) {
			throw new Exception(
					"ConvPinT2T: PINIn["+pinBlkIn+"]长度错.");
		}
		
		try{ 
			//构造ZIDDATA
			for (i=0; i<8 ; i++ ) {
				pad +="f";
			}
			ZidDataStrF =  trmZidf+pad;
			rnF=PeriHsm.GetRnByZid(ZidDataStrF);
			if (rnF.compareTo("eeeeeeeeeeeeeeee")==0) {
				throw new Exception(
						"ConvPinT2T: 没有终端["+trmZidf+"]的随机数.");
			}

			//构造ZIDDATA
			pad = "";
			for (i=0; i<8 ; i++ ) {
				pad +="f";
			}
			ZidDataStrT =  trmZidt+pad;
			rnT=PeriHsm.GetRnByZid(ZidDataStrT);
			if (rnT.compareTo("eeeeeeeeeeeeeeee")==0) {
				throw new Exception(
						"ConvPinT2T: 没有终端["+trmZidt+"]的随机数.");
			}
			// SecConvPIN takes the block tied to the source terminal's ZID and random number into
			// pinString1 under IDX_PK__BR. SecConvPIN5 then rebinds pinString1 to the destination
			// terminal's ZID and random number, using the same index on both sides.
			if(hsmCmd.SecConvPIN(pinBlkIn.getBytes(),PeriHsm.IDX_PK__BR,
						ZidDataStrF.getBytes(),rnF.getBytes(),
						PeriHsm.IDX_PK__BR,pinString1) !=0)
				throw new Exception("ConvPinT2T: SecConvPIN错.");
			 else 
				if (PeriHsm.VERBOSE==true) System.out.println(new String(pinString1));

			if(hsmCmd.SecConvPIN5(pinString1, PeriHsm.IDX_PK__BR,
						"0000000000000000".getBytes(), PeriHsm.IDX_PK__BR,
						ZidDataStrT.getBytes(),rnT.getBytes(),
						pinString2)!=0)
				throw new Exception("ConvPinT2T: SecConvPIN5错.");
			 else 
				if (PeriHsm.VERBOSE==true) System.out.println(new String(pinString2));
		} catch(Exception E) {
			throw E;
		}
		return new String ( pinString2 );
	}

	/**
	 *  终端到分前的口令转换，不涉及卡号，目标密钥为分前密钥,
	 *        Translate the form used by ATM into
	 *        the form used by a branch.
	 * @throws Exception 
	 */
	public static String ConvPinT2B(String trmZid,String branchZid,
			String pinBlkIn) throws Exception {
		String ZidDataStrF;
		String rnF;

		String ZidDataStrT;
		String rnT;

		byte pinString1[] = new byte[PIN_BLC_LEN];
		byte pinString2[] = new byte[PIN_BLC_LEN];

		String pad="";
		int i;

		if ( (null==trmZid) || trmZid.length()!=TRM_COD_LEN ) {
			throw new Exception("ConvPinT2B: 终端ZID1["+trmZid+"]长度错.");
		}
		if ( (null==branchZid) || branchZid.length()!=ARE_COD_LEN )
			throw new Exception("ConvPinT2B: 分前ZID2["+branchZid+"长度]错.");
		// Only the input PIN block length is checked here; it must be 16 characters like the
		// output buffers.
		if (pinBlkIn.length() != PeriHsm.PIN_BLC_LEN) {
			throw new Exception("ConvPinT2B: PINIn["+pinBlkIn+"]长度错.");
		}

		try{ 
			//构造ZIDDATA
			for ( i=0; i<8 ; i++ ) {
				pad +="f";
			}
			ZidDataStrF =  trmZid+pad;
			//终端的随机数
			rnF=PeriHsm.GetRnByZid(ZidDataStrF);
			if (rnF.compareTo("eeeeeeeeeeeeeeee")==0) {
				throw new Exception("ConvPinT2B: 没有终端["+trmZid+"]的随机数.");
			}

			//构造ZIDDATA
			pad = "";
			for ( i=0; i<12 ; i++) {
				pad +="f";
			}
			ZidDataStrT = branchZid + pad;
			//分前的随机数
			rnT=PeriHsm.GetRnByZid(ZidDataStrT);
			if (rnT.compareTo("eeeeeeeeeeeeeeee")==0) {
				throw new Exception("ConvPinT2B: 没有分前["+branchZid+"]的随机数.");
			}

			// The terminal side uses IDX_PK__BR, so step one unbinds the block from the terminal's
			// ZID and random number.
			if (hsmCmd.SecConvPIN(pinBlkIn.getBytes(), PeriHsm.IDX_PK__BR,
						ZidDataStrF.getBytes(), rnF.getBytes(),
						PeriHsm.IDX_PK__BR,pinString1) !=0) {
				throw new Exception("ConvPinT2B: SecConvPIN错.");
			} else  {
				if (PeriHsm.VERBOSE==true) System.out.println(new String(pinString1));
			}

			// The destination index switches from IDX_PK__BR to IDX_PK__HE, binding pinString1 to
			// the branch ZID and its random number.
			if (hsmCmd.SecConvPIN5(pinString1, PeriHsm.IDX_PK__BR,
						"0000000000000000".getBytes(), PeriHsm.IDX_PK__HE,
						ZidDataStrT.getBytes(),rnT.getBytes(),
						pinString2)!=0) {
				throw new Exception("ConvPinT2B: SecConvPIN5错.");
			} else {
				if (PeriHsm.VERBOSE==true) System.out.println(new String(pinString2));
			}
		} catch(Exception E) {
			throw E;
		}
		return new String ( pinString2 );
	}

	/**
	 *   分前到终端的口令转换，不涉及卡号，源密钥为分前密钥,
	 *        Translate the form used by a branch into
	 *        the form used by ATM.	
	 * @throws Exception 
	 */
	public static String ConvPinB2T(String branchZid,String trmZid,
			String pinBlkIn) throws Exception {
		String ZidDataStrF;
		String rnF;

		String ZidDataStrT;
		String rnT;

		byte pinString1[] = new byte[PIN_BLC_LEN];
		byte pinString2[] = new byte[PIN_BLC_LEN];

		String pad="";
		int i;

		if (branchZid==null || branchZid.length()!=ARE_COD_LEN ) {
			throw new Exception("ConvPinB2T: 分前ZID1["+branchZid+"]长度错.");
		}

		if ( trmZid==null || trmZid.length()!=TRM_COD_LEN ) {
			throw new Exception("ConvPinB2T: 终端ZID2["+trmZid+"长度]错.");
		}

		if (pinBlkIn.length() != PeriHsm.PIN_BLC_LEN) {
			throw new Exception("ConvPinB2T: PINIn["+pinBlkIn+"]长度错.");
		}

		try{ 
			//构造ZIDDATA
			for (i=0; i<12 ; i++){
				pad +="f";
			}
			ZidDataStrF =  branchZid + pad;

			//分前的随机数
			rnF=PeriHsm.GetRnByZid(ZidDataStrF);
			if (rnF.compareTo("eeeeeeeeeeeeeeee")==0) {
				throw new Exception("ConvPinB2T: 没有分前["+branchZid+"]的随机数.");
			}

			//构造ZIDDATA
			pad = "";
			for (i=0; i<8 ; i++){
				pad +="f";
			}
			ZidDataStrT = trmZid+pad;
			//终端的随机数
			rnT=PeriHsm.GetRnByZid(ZidDataStrT);

			if (rnT.compareTo("eeeeeeeeeeeeeeee")==0) {
				throw new Exception("ConvPinB2T: 没有终端["+trmZid+"]的随机数.");
			}
			
			// The source is the branch, so step one uses IDX_PK__HE with the branch ZID and its
			// random number.
			if (hsmCmd.SecConvPIN(pinBlkIn.getBytes(), PeriHsm.IDX_PK__HE,
						ZidDataStrF.getBytes(),rnF.getBytes(),
						PeriHsm.IDX_PK__HE,pinString1) !=0) {
				throw new Exception("ConvPinB2T: SecConvPIN错.");
			} else  {
				if (PeriHsm.VERBOSE==true) System.out.println(new String(pinString1));
			}

			// The index switches from IDX_PK__HE to IDX_PK__BR and the block is bound to the
			// terminal ZID and its random number, mirroring ConvPinT2B.
			if(hsmCmd.SecConvPIN5(pinString1,PeriHsm.IDX_PK__HE,
						"0000000000000000".getBytes(), PeriHsm.IDX_PK__BR,
						ZidDataStrT.getBytes(),rnT.getBytes(),
						pinString2)!=0) {
				throw new Exception("ConvPinB2T: SecConvPIN5错.");
			} else {
				if(PeriHsm.VERBOSE==true) System.out.println(new String(pinString2));
			}
		} catch(Exception E) {
			throw E;
		}
		return new String ( pinString2 );
	}

	/**
	 *   分前口令转换为PPK下的个人ＰＩＮ,
	 *        用卡号截取的PAN参与转换
	 * @throws Exception 
	 */
	public static String ConvPinB2P(String branchZid,
			String CardNo,String pinBlkIn) throws Exception {
		String ZidDataStr;
		String rn;

		byte[] pinString2 = new byte[PIN_BLC_LEN];

		String pad="";
		int i;

		if (branchZid==null || branchZid.length()!=ARE_COD_LEN ) {
			throw new Exception("ConvPinB2P: 分前ZID1["+branchZid+"]长度错.");
		}

		if (CardNo.length() != 16 ) {
			throw new Exception("ConvPinB2P: 卡号["+CardNo+"]长度长度错.");
		}

		if (pinBlkIn.length() != PeriHsm.PIN_BLC_LEN) {
			throw new Exception("ConvPinB2P: PINIn["+pinBlkIn+"]长度错.");
		}


		try {
			//构造ZIDDATA
			for (i=0; i<12 ; i++){
				pad +="f";
			}
			ZidDataStr = branchZid + pad;

			//分前的随机数
			rn=PeriHsm.GetRnByZid(ZidDataStr);

			if(rn.compareTo("eeeeeeeeeeeeeeee")==0) {
				throw new Exception("ConvPinB2P: 没有分前["+branchZid+"]的随机数.");
			}

			// Drops the first three characters and the final check digit, then prefixes four
			// zeros. For card '1234567890123456', substring(3,15) is '456789012345' and pan
			// becomes '0000456789012345'.
			String pan = "0000" + CardNo.substring(CardNo.length()-13,CardNo.length()-1);

			// A single HSM call moves the block from the branch binding under IDX_PK__HE to the
			// PPK index, using pan; no intermediate buffer is needed.
			if ( hsmCmd.SecConvPIN3 (pinBlkIn.getBytes(),PeriHsm.IDX_PK__HE,
						ZidDataStr.getBytes(),rn.getBytes(),
						pan.getBytes(),
						PeriHsm.IDX_PPK__BE,
						pinString2 ) != 0 ) {
				throw new Exception("ConvPinB2P: SecConvPIN3错.");
			} else {
				if (PeriHsm.VERBOSE==true) System.out.println(new String(pinString2));
			}

		} catch(Exception E) {
			throw E;
		}

		return(new String(pinString2));
	}

	/**
	 *  生成PPK密钥下的个人ＰＩＮ
	 * @throws Exception 
	 */
	public static String GenPinPPK(String Pin2Tobe) throws Exception {
		byte pinString2[] = new byte[PIN_BLC_LEN];

		// GenPinPPK makes no EBIP lookup and needs no ID; only the 14-character PIN limit is
		// checked.
		if (Pin2Tobe.length() > 14) {
			throw new Exception("GenPinPPK: 口令长度["+Pin2Tobe.length()+"]超长.");
		}

		try {
			// Uses the same HSM call as GenPinHq, but passes a fixed sixteen-character string
			// where a card number goes, and encrypts directly under IDX_PPK__BE.
			if(hsmCmd.SecGnPIN(Pin2Tobe.getBytes(),
						(short)Pin2Tobe.length(),
						"0000000000000000".getBytes(),
						PeriHsm.IDX_PPK__BE,
						pinString2) !=0) {
				throw new Exception("GenPinPPK: SecGnPIN错.");
			} else {
				if (PeriHsm.VERBOSE==true) System.out.println(new String(pinString2));
			}
		} catch(Exception E) {
			throw E;
		}

		return (new String(pinString2));
	}
}
