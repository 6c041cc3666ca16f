/*
 * Describes one packet layout by the byte widths of a length prefix, a reserved area, a message
 * head and a message tail, and uses them to frame and unframe packets in a ByteBuffer.
 * padPacketBefore writes the reserve and head after the length slot and leaves the buffer at the
 * start of the body. The caller writes the body, then padPacketAfter fills the length slot and
 * appends the tail. getPacketData strips the same prefix from a received packet.
 */
package cymevik.hsmapi;

import java.nio.ByteBuffer;

/**
 * <p>Description: -对HsmAPI使用的网络包格式的各种字符代表的字段长度进行定义</p>
 *
 */
public class HsmPacketTypeField {
    private int lenField;
    private int reserveField;
    private int msgHeadField;
    private int msgTailField;
    /**
     * Type 0 has no fields, type 1 only an 8-byte reserve, type 2 a 2-byte length plus the given
     * head and tail, and type 3 a 4-byte length; any other type leaves all four widths at 0.
     */
    public HsmPacketTypeField(int type, int msgHeadField, int msgTailField) {
        switch (type) {
        case 0:
            setPara(0, 0, 0, 0);
            break;
        case 1:
            setPara(0, 8, 0, 0);
            break;
        case 2:
            setPara(2,0,msgHeadField,msgTailField);
            break;
        case 3:
            setPara(4,0,0,0);
            break;
        default:
        }
    }
    public HsmPacketTypeField(int type){
        // The head and tail widths 4 and 0 only matter for type 2.
        this(type,4,0);
    }
    /**
     * 在包长度字段之后填充保留字段和报文头
     * @param buf 包数据
     * @param infoHead 包报文头数据
     */
    public void padPacketBefore(ByteBuffer buf,byte [] reserveField,byte [] infoHead){
        // For example, with type 2 and a 4-byte head, the head bytes go to 2..5 and the body
        // starts at 6. The arrays must hold at least as many bytes as the reserve and head widths.
        buf.position(lenField);
        if(getReserveField()!=0){
                buf.put(reserveField,0,this.reserveField);
                buf.position(lenField+this.reserveField);
        }
        if(getMsgHeadField()!=0){
                buf.put(infoHead,0,msgHeadField);
                buf.position(lenField+this.reserveField+this.msgHeadField);
        }
    }
    public void padPacketBefore(ByteBuffer buf){
        // Zero-filled 8-byte arrays, so these only fit reserve and head widths of 8 or less.
        padPacketBefore(buf,new byte[8],new byte[8]);
    }
    /**
     * 在指定字节缓冲区中写入包长度并填充包尾数据
     * @param buf ByteBuffer
     * @param sum int 包总长度
     * @param endInfoBuf byte[] 包尾数据
     * @return int 包总长度
     */
    public int padPacketAfter(ByteBuffer buf,int sum,byte[] endInfoBuf){
        // Stores sum minus the slot width in the buffer's byte order, so sum 16 with a 2-byte slot
        // stores 14. The absolute puts at index 0 leave the position at the end of the body, where
        // the tail then goes.
        int len = sum-lenField;
        switch (lenField) {
            case 2:
                   buf.putShort(0,(short)len);
                break;
            case 4:
                   buf.putInt(0,len);
                break;
            default:
                break;
        }
        // endInfoBuf must hold at least msgTailField bytes.
        if(getMsgTailField()!=0)
                buf.put(endInfoBuf,0,msgTailField);
        return sum + msgTailField;
    }

    public int padPacketAfter(ByteBuffer buf,int sum){
        return padPacketAfter(buf,sum,new byte[8]);
    }

    public void getPacketData(byte [] src,int len,ByteBuffer toBuf){
        toBuf.position(0);
        // Skips the length, reserve and head; len is the body length, and toBuf's position ends at
        // len.
        toBuf.put(src,lenField+reserveField+msgHeadField,len);
    }
    private void setPara(int lenField,int reserveField,int msgHeadField,int msgTailField){
        this.lenField=lenField;
        this.reserveField=reserveField;
        this.msgHeadField=msgHeadField;
        this.msgTailField=msgTailField;
    }

    public int getLenField() {
        return lenField;
    }

    public int getReserveField() {
        return reserveField;
    }

    public int getMsgHeadField() {
        return msgHeadField;
    }

    public int getMsgTailField() {
        return msgTailField;
    }

    public void setLenFiled(int lenField) {
        this.lenField=lenField;
    }

    public void setReserveField() {
        this.reserveField=reserveField;
    }

    public void setMsgHeadField(int msgHeadField) {
        this.msgHeadField=msgHeadField;
    }

    public void setMsgTailField(int msgTailField) {
        this.msgTailField=msgTailField;
    }
}
