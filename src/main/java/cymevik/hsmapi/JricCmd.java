/*
 * Sends commands to a remote device through HsmLink and returns its status code. Each public
 * command method checks its arguments, turns hex-text arrays into packed bytes with Str2Hex, and
 * writes them after a distinct leading byte into the shared bytebuf. HsmPacketTypeField adds
 * framing around that body, and the finished request is copied into inBuff. A new connection is
 * opened, DealWith exchanges the request for a reply in outBuff, and the connection is closed
 * again. Reply fields start at packHeadLen+1, and Hex2Str writes them back into the caller's
 * arrays as upper-case hex text.
 */
package cymevik.hsmapi;

import java.nio.ByteBuffer;

public class JricCmd {
	/**
	 * Receives every reply, and each command reads its results from offset packHeadLen+1. The next
	 * command on this object overwrites the contents, so results must be copied out before another
	 * call.
	 */
	private byte outBuff[]=new byte[DefineFinalConst.MAX_BUFF];//输出缓冲区
	/**
	 * Holds the finished request after it is copied out of bytebuf, because DealWith takes a plain
	 * array plus a length.
	 */
	private byte inBuff[]=new byte[DefineFinalConst.MAX_BUFF];//输入缓冲区
	/**
	 * Staging buffer that every command reuses. Its default big-endian order makes putShort write
	 * the high byte first, so a key index of 5 is sent as 00 05.
	 */
	private ByteBuffer bytebuf= ByteBuffer.allocate(DefineFinalConst.MAX_BUFF);
	/**
	 * Total width of the length, reserve and message-head fields, which is where the body of a
	 * reply begins. Every reply offset below is packHeadLen+1+n.
	 */
	private int packHeadLen;
	private HsmPacketTypeField packet;
	private HsmLink hsmLink;
	
	/**
	 * Delegates to the full constructor with a fixed default host and port 3000.
	 */
	public JricCmd(int packetType) {
		this(packetType,
				"192.168.6.212",3000);
	}
	/**
	 * Creates the link object without opening a socket; each command connects and disconnects on
	 * its own.
	 */
	public JricCmd(int packetType, String server, int port) {
		hsmLink=new HsmLink(server,port);
		packet=new HsmPacketTypeField(packetType);
		
		// If the three widths were 2, 0 and 4, for example, packHeadLen would be 6 and reply data
		// would be read from outBuff[7].
		packHeadLen=packet.getLenField()+packet.getReserveField()+packet.getMsgHeadField();
	}

	/**
	 * Sends a request whose body is the single byte 0x00 and copies nothing back from the reply.
	 */
	public int SecCmd00(byte[] reserve,byte[] inf,byte[] verInf) throws Exception{
		// Starts the packet in bytebuf; the body bytes must be written after this call and before
		// padPacketAfter.
		packet.padPacketBefore(bytebuf);
		bytebuf.put((byte)0x00);
		
		// The buffer position after the body marks where the body ends. padPacketAfter receives it
		// and returns the total number of bytes to send.
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		// Rewinds so the get below copies the request from its first byte, framing included, into
		// inBuff.
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		// The connection lasts for this one exchange only. Passing 0 as the fourth argument
		// matches the fact that no reply bytes are copied out here.
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, 0, packHeadLen);
		hsmLink.TearDownConnection();
		
		// errCode is a static field of HsmLink, so the value returned is shared by every HsmLink
		// instance and reflects the most recent exchange.
		return HsmLink.errCode;
	}
	/**
	 * Same exchange as SecCmd00 with the body byte 0x01.
	 */
	public int SecCmd01() throws Exception{
		packet.padPacketBefore(bytebuf);
		bytebuf.put((byte)0x01);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, 0, packHeadLen);
		hsmLink.TearDownConnection();
		
		return HsmLink.errCode;
	}
	
	// ASCII hex text -> packed bytes (len hex digits give len/2 bytes)
	boolean Str2Hex(byte[] src,byte[] dst,int len){
		// Values 10 to 15 for hex letters. For example, "3A" gives 3 from '3' (0x33-0x30) and 10
		// from 'A' (code[0x41-0x41]), which pack to 3*16+10 = 0x3A.
		byte code[]={10,11,12,13,14,15};
		// Returns false without touching dst if len exceeds the source or is odd. dst must hold at
		// least len/2 bytes.
		if(len>src.length)return false;
		if(len%2!=0)return false;
		// Every character is mapped to 0..15 first, so any non-hex character returns false before
		// dst is written.
		byte[] snd=new byte[len];
		for(int ind=0;ind<len;ind++){
			if(src[ind]>=0x30&&src[ind]<=0x39){
				snd[ind]=(byte) (src[ind]-0x30);
			}else if(src[ind]>=0x41&&src[ind]<=0x46){
				snd[ind]=code[src[ind]-0x41];
			}else if(src[ind]>=0x61&&src[ind]<=0x66){
				snd[ind]=code[src[ind]-0x61];
			}else{
				return false;
			}
		}
		// Pairs digits high-nibble first; len 16 fills dst[0..7].
		for(int ind=0;ind<len/2;ind++){
			dst[ind]=(byte) (snd[2*ind]*16+snd[2*ind+1]);
		}
		return true;
	}
	
	// packed bytes -> upper-case ASCII hex text (len bytes give 2*len digits)
	boolean Hex2Str(byte[] src,byte[] dst,int len){
		// Letters for nibble values 10 to 15, written in upper case only.
		byte code[]={0x41,0x42,0x43,0x44,0x45,0x46};
		// dst must hold at least 2*len bytes. A len of 0 writes nothing and returns true.
		if(len>src.length)return false;
		byte[] snd=new byte[2*len];
		for(int ind=0;ind<len;ind++){
			// The mask is applied after the byte is widened to int, so a negative byte still gives
			// a nibble from 0 to 15; for example, 0xC5 gives 12 and 5.
			snd[2*ind]=(byte) ((src[ind]&0xf0)/16);
			snd[2*ind+1]=(byte) (src[ind]&0x0f);
		}
		for(int ind=0;ind<2*len;ind++){
			if(snd[ind]<=9&&snd[ind]>=0){
				dst[ind]=(byte) (snd[ind]+0x30);
			}else{
				// A nibble from 10 to 15 picks code[nibble-10], so 12 becomes 'C' and 0xC5 is
				// written as "C5".
				dst[ind]=code[snd[ind]-0xa];
			}
		}
		return true;
	}
	
	/**
	 * Packs the key index, two 16-character hex keys, the MAC text and the data into a request
	 * with leading byte 0xf8, and copies nothing back. A result of -1 means a null argument, a bad
	 * length or an index above 255, or an invalid hex character.
	 */
	public int SecChkMacD(short keyIndex,byte[] macKey,byte[] encKey,byte[] data,short dataLen,byte[] MacIn) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(macKey==null||encKey==null||data==null||MacIn==null)return -1;
		// Each 16-character key decodes to 8 bytes. MacIn is decoded to MacIn.length/2 bytes.
		if(keyIndex>255||macKey.length!=16||encKey.length!=16)return -1;
		
		byte[] macKeyStr=new byte[macKey.length/2];
		byte[] encKeyStr=new byte[encKey.length/2];
		byte[] macStr=new byte[MacIn.length/2];
		
		if(!Str2Hex(macKey, macKeyStr, macKey.length))return -1;
		if(!Str2Hex(encKey, encKeyStr, encKey.length))return -1;
		if(!Str2Hex(MacIn, macStr, MacIn.length))return -1;
		
		// Body layout: leading byte, 2-byte index, 8-byte key, 8-byte key, MAC bytes, 2-byte
		// dataLen, then all of data. data is written in full whatever dataLen says.
		bytebuf.put((byte)0xf8);
		bytebuf.putShort(keyIndex);
		bytebuf.put(macKeyStr);
		bytebuf.put(encKeyStr);
		bytebuf.put(macStr);
		bytebuf.putShort(dataLen);
		bytebuf.put(data);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, 0, packHeadLen);
		hsmLink.TearDownConnection();
		
		return HsmLink.errCode;
	}
	
	/**
	 * Body with leading byte 0xf7: 2-byte index, 8 MAC bytes from the 16-character MacIn, 2-byte
	 * dataLen, then macTxt. Nothing is read back.
	 */
	public int SecChkMacU(short keyIndex,byte[] macTxt,short dataLen,byte[] MacIn) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(macTxt==null||MacIn==null)return -1;
		if(keyIndex>255||MacIn.length!=16)return -1;
		
		byte[] macStr=new byte[MacIn.length/2];
		
		if(!Str2Hex(MacIn, macStr, MacIn.length))return -1;
		
		bytebuf.put((byte)0xf7);
		bytebuf.putShort(keyIndex);
		bytebuf.put(macStr);
		bytebuf.putShort(dataLen);
		bytebuf.put(macTxt);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, 0, packHeadLen);
		hsmLink.TearDownConnection();
		
		return HsmLink.errCode;
	}
	
	/**
	 * Unlike SecChkMacD, the 8 decoded key bytes come before the 2-byte index. The body continues
	 * with 8 MAC bytes, the 2-byte dataLen and inData.
	 */
	public int SecChkNMacU(byte[] macKey,short keyIndex,byte[] inData,short dataLen,byte[] Mac) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(macKey==null||inData==null||Mac==null)return -1;
		if(keyIndex>255||Mac.length!=16||macKey.length!=16)return -1;
		
		byte[] macStr2=new byte[Mac.length/2];
		byte[] macKeyStr=new byte[macKey.length/2];
		
		if(!Str2Hex(macKey, macKeyStr, macKey.length))return -1;
		if(!Str2Hex(Mac, macStr2, Mac.length))return -1;
		
		bytebuf.put((byte)0xf2);
		bytebuf.put(macKeyStr);
		bytebuf.putShort(keyIndex);
		bytebuf.put(macStr2);
		bytebuf.putShort(dataLen);
		bytebuf.put(inData);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, 0, packHeadLen);
		hsmLink.TearDownConnection();
		
		return HsmLink.errCode;
	}
	
	/**
	 * Sends two decoded keys, the source PIN block and two indices, and receives dstPin.length/2
	 * reply bytes that are written back into dstPin as hex text. dstPin's length is not checked,
	 * but it must be even for all of it to be filled.
	 */
	public int SecConvPIN(byte[] srcKey,short srcKeyIndex,byte[] dstKey,byte[] srcPin,short dstKeyIndex,byte[] dstPin) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(srcKey==null||dstKey==null||srcPin==null||dstPin==null)return -1;
		if(srcKeyIndex>255||dstKeyIndex>255||srcKey.length!=16||dstKey.length!=16||srcPin.length!=16)return -1;
		
		byte[] srcKeyStr=new byte[srcKey.length/2];
		byte[] dstKeyStr=new byte[dstKey.length/2];
		byte[] srcPinStr=new byte[srcPin.length/2];
		byte[] dstPinStr=new byte[dstPin.length/2];
		
		if(!Str2Hex(srcKey, srcKeyStr, srcKey.length))return -1;
		if(!Str2Hex(dstKey, dstKeyStr, dstKey.length))return -1;
		if(!Str2Hex(srcPin, srcPinStr, srcPin.length))return -1;
		
		// Body order: leading byte, source key, source index, destination key, source PIN,
		// destination index.
		bytebuf.put((byte)0xf5);
		bytebuf.put(srcKeyStr);
		bytebuf.putShort(srcKeyIndex);
		bytebuf.put(dstKeyStr);
		bytebuf.put(srcPinStr);
		bytebuf.putShort(dstKeyIndex);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		// The fourth argument, packHeadLen+1+8 for a 16-character dstPin, is the end offset of the
		// reply bytes copied out just below.
		hsmLink.DealWith(inBuff, len, outBuff, packHeadLen+1+dstPinStr.length, packHeadLen);
		hsmLink.TearDownConnection();
		
		// Skips the framing and the single byte that follows it, then takes the PIN bytes.
		System.arraycopy(outBuff, packHeadLen+1, dstPinStr, 0, dstPinStr.length);
		
		// 8 reply bytes become 16 upper-case hex characters in dstPin.
		if(!Hex2Str(dstPinStr, dstPin, dstPinStr.length))return -1;
		
		return HsmLink.errCode;
	}
	
	/**
	 * Variant with leading byte 0xf4 that sends two keys and only the destination index; the reply
	 * is handled as in SecConvPIN.
	 */
	public int SecConvPIN2(byte[] srcKey,byte[] dstKey,short dstKeyIndex,byte[] dstPin) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(srcKey==null||dstKey==null||dstPin==null)return -1;
		if(dstKeyIndex>255||srcKey.length!=16||dstKey.length!=16)return -1;
		
		byte[] srcKeyStr=new byte[srcKey.length/2];
		byte[] dstKeyStr=new byte[dstKey.length/2];
		byte[] dstPinStr=new byte[dstPin.length/2];
		
		if(!Str2Hex(srcKey, srcKeyStr, srcKey.length))return -1;
		if(!Str2Hex(dstKey, dstKeyStr, dstKey.length))return -1;
		
		bytebuf.put((byte)0xf4);
		bytebuf.put(srcKeyStr);
		bytebuf.put(dstKeyStr);
		bytebuf.putShort(dstKeyIndex);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, packHeadLen+1+dstPinStr.length, packHeadLen);
		hsmLink.TearDownConnection();
		
		System.arraycopy(outBuff, packHeadLen+1, dstPinStr, 0, dstPinStr.length);
		
		if(!Hex2Str(dstPinStr, dstPin, dstPinStr.length))return -1;
		
		return HsmLink.errCode;
	}
	
	/**
	 * Variant with leading byte 0xf1 that adds a 16-character cardNo, decoded to 8 bytes and
	 * placed between the source PIN and the destination index.
	 */
	public int SecConvPIN3(byte[] srcKey,short srcKeyIndex,byte[] dstKey,byte[] srcPin,byte[] cardNo,short dstKeyIndex,byte[] dstPin) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(srcKey==null||dstKey==null||srcPin==null||cardNo==null||dstPin==null)return -1;
		if(srcKeyIndex>255||dstKeyIndex>255||srcKey.length!=16||dstKey.length!=16||srcPin.length!=16||cardNo.length!=16)return -1;
		
		byte[] srcKeyStr=new byte[srcKey.length/2];
		byte[] dstKeyStr=new byte[dstKey.length/2];
		byte[] srcPinStr=new byte[srcPin.length/2];
		byte[] cardNoStr=new byte[cardNo.length/2];
		byte[] dstPinStr=new byte[dstPin.length/2];
		
		if(!Str2Hex(srcKey, srcKeyStr, srcKey.length))return -1;
		if(!Str2Hex(dstKey, dstKeyStr, dstKey.length))return -1;
		if(!Str2Hex(srcPin, srcPinStr, srcPin.length))return -1;
		if(!Str2Hex(cardNo, cardNoStr, cardNo.length))return -1;
		
		bytebuf.put((byte)0xf1);
		bytebuf.put(srcKeyStr);
		bytebuf.putShort(srcKeyIndex);
		bytebuf.put(dstKeyStr);
		bytebuf.put(srcPinStr);
		bytebuf.put(cardNoStr);
		bytebuf.putShort(dstKeyIndex);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, packHeadLen+1+dstPinStr.length, packHeadLen);
		hsmLink.TearDownConnection();
		
		System.arraycopy(outBuff, packHeadLen+1, dstPinStr, 0, dstPinStr.length);
		
		if(!Hex2Str(dstPinStr, dstPin, dstPinStr.length))return -1;
		
		return HsmLink.errCode;
	}
	
	/**
	 * Variant with leading byte 0xf0 that sends two keys, each followed by its own index, and no
	 * PIN block.
	 */
	public int SecConvPIN4(byte[] srcKey,short srcKeyIndex,byte[] dstKey,short dstKeyIndex,byte[] dstPin) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(srcKey==null||dstKey==null||dstPin==null)return -1;
		if(srcKeyIndex>255||dstKeyIndex>255||srcKey.length!=16||dstKey.length!=16)return -1;
		
		byte[] srcKeyStr=new byte[srcKey.length/2];
		byte[] dstKeyStr=new byte[dstKey.length/2];
		byte[] dstPinStr=new byte[dstPin.length/2];
		
		if(!Str2Hex(srcKey, srcKeyStr, srcKey.length))return -1;
		if(!Str2Hex(dstKey, dstKeyStr, dstKey.length))return -1;
		
		bytebuf.put((byte)0xf0);
		bytebuf.put(srcKeyStr);
		bytebuf.putShort(srcKeyIndex);
		bytebuf.put(dstKeyStr);
		bytebuf.putShort(dstKeyIndex);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, packHeadLen+1+dstPinStr.length, packHeadLen);
		hsmLink.TearDownConnection();
		
		System.arraycopy(outBuff, packHeadLen+1, dstPinStr, 0, dstPinStr.length);
		
		if(!Hex2Str(dstPinStr, dstPin, dstPinStr.length))return -1;
		
		return HsmLink.errCode;
	}
	
	/**
	 * Sends the PIN key with its index, the second key with its index, then the PIN block and card
	 * number. The reply bytes go into Mac, which receives Mac.length/2 bytes written as hex text.
	 */
	public int SecConvPIN5(byte[] fromPinKey,short fromKeyIndex,byte[] fromBpk,short toKeyIndex,byte[] fromPin,byte[] cardNo,byte[] Mac) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(fromPinKey==null||fromPin==null||cardNo==null||fromBpk==null||Mac==null)return -1;
		if(fromKeyIndex>255||toKeyIndex>255||fromPinKey.length!=16||fromPin.length!=16||cardNo.length!=16||fromBpk.length!=16)return -1;
		
		byte[] fromPinKeyStr=new byte[fromPinKey.length/2];
		byte[] fromPinStr=new byte[fromPin.length/2];
		byte[] cardNoStr=new byte[cardNo.length/2];
		byte[] fromBpkStr=new byte[fromBpk.length/2];
		byte[] macStr=new byte[Mac.length/2];
		
		if(!Str2Hex(fromPinKey, fromPinKeyStr, fromPinKey.length))return -1;
		if(!Str2Hex(fromPin, fromPinStr, fromPin.length))return -1;
		if(!Str2Hex(cardNo, cardNoStr, cardNo.length))return -1;
		if(!Str2Hex(fromBpk, fromBpkStr, fromBpk.length))return -1;
		
		bytebuf.put((byte)0xd8);
		bytebuf.put(fromPinKeyStr);
		bytebuf.putShort(fromKeyIndex);
		bytebuf.put(fromBpkStr);
		bytebuf.putShort(toKeyIndex);
		bytebuf.put(fromPinStr);
		bytebuf.put(cardNoStr);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, packHeadLen+1+macStr.length, packHeadLen);
		hsmLink.TearDownConnection();
		
		System.arraycopy(outBuff, packHeadLen+1, macStr, 0, macStr.length);
		
		if(!Hex2Str(macStr, Mac, macStr.length))return -1;
		
		return HsmLink.errCode;
	}
	
	/**
	 * Sends the slot, two decoded keys, dataLen and data, then writes the 8 reply bytes into
	 * macHex as 16 hex characters. The incoming content of macHex is not sent.
	 */
	public int SecGnMacD(short keySlotNo,byte[] macKey,byte[] macEnKey,byte[] data,short dataLen,byte[] macHex) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(macKey==null||macEnKey==null||data==null||macHex==null)return -1;
		if(keySlotNo>255||macKey.length!=16||macEnKey.length!=16||macHex.length!=16)return -1;
		
		byte[] macKeyStr=new byte[macKey.length/2];
		byte[] macEnKeyStr=new byte[macEnKey.length/2];
		byte[] macHexStr=new byte[macHex.length/2];
		
		if(!Str2Hex(macKey, macKeyStr, macKey.length))return -1;
		if(!Str2Hex(macEnKey, macEnKeyStr, macEnKey.length))return -1;
		
		bytebuf.put((byte)0xfa);
		bytebuf.putShort(keySlotNo);
		bytebuf.put(macKeyStr);
		bytebuf.put(macEnKeyStr);
		bytebuf.putShort(dataLen);
		bytebuf.put(data);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, packHeadLen+1+macHexStr.length, packHeadLen);
		hsmLink.TearDownConnection();
		
		System.arraycopy(outBuff, packHeadLen+1, macHexStr, 0, macHexStr.length);
		
		if(!Hex2Str(macHexStr, macHex, macHexStr.length))return -1;
		
		return HsmLink.errCode;
	}
	
	/**
	 * Shortest MAC request: leading byte 0xf9, 2-byte slot, 2-byte dataLen and data, with no key
	 * material.
	 */
	public int SecGnMacU(short keySlotNo,byte[] data,short dataLen,byte[] macHex) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(data==null||macHex==null)return -1;
		if(keySlotNo>255||macHex.length!=16)return -1;
		
		byte[] macHexStr=new byte[macHex.length/2];
		
		bytebuf.put((byte)0xf9);
		bytebuf.putShort(keySlotNo);
		bytebuf.putShort(dataLen);
		bytebuf.put(data);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, packHeadLen+1+macHexStr.length, packHeadLen);
		hsmLink.TearDownConnection();
		
		System.arraycopy(outBuff, packHeadLen+1, macHexStr, 0, macHexStr.length);
		
		if(!Hex2Str(macHexStr, macHex, macHexStr.length))return -1;
		
		return HsmLink.errCode;
	}
	
	/**
	 * Sends the two indices and one decoded 16-character key. The reply is split into three fields
	 * that overwrite mkCheckValue, mkKeyTwo and mkKeyCiphered2.
	 */
	public int SecGnMK(short idxFrom,byte[] mkKey,byte[] mkKeyCiphered2,short idxTo,byte[] mkCheckValue,byte[] mkKeyTwo) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(mkKey==null||mkCheckValue==null||mkKeyTwo==null||mkKeyCiphered2==null)return -1;
		if(idxFrom>255||idxTo>255||mkKey.length!=16||mkKeyCiphered2.length!=16||mkKeyTwo.length!=8)return -1;
		
		byte[] mkKeyStr=new byte[mkKey.length/2];
		byte[] checkStr=new byte[mkCheckValue.length/2];
		byte[] mkKeyCiphered2Str=new byte[mkKeyCiphered2.length/2];
		byte[] mkKeyTwoStr=new byte[mkKeyTwo.length/2];
		
		if(!Str2Hex(mkKey, mkKeyStr, mkKey.length))return -1;
		
		bytebuf.put((byte)0xfe);
		bytebuf.putShort(idxFrom);
		bytebuf.putShort(idxTo);
		bytebuf.put(mkKeyStr);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		// The end offset adds up all three reply fields. With a 16-character mkCheckValue it is
		// packHeadLen+1+8+4+8.
		hsmLink.DealWith(inBuff, len, outBuff, packHeadLen+1+checkStr.length+mkKeyTwoStr.length+mkKeyCiphered2Str.length, packHeadLen);
		hsmLink.TearDownConnection();
		
		// The fields lie back to back in the order check value, mkKeyTwo (4 bytes, from the
		// required length of 8), and ciphered key (8 bytes). Each start offset is the sum of the
		// widths before it.
		System.arraycopy(outBuff, packHeadLen+1, checkStr, 0, checkStr.length);
		System.arraycopy(outBuff, packHeadLen+1+checkStr.length, mkKeyTwoStr, 0, mkKeyTwoStr.length);
		System.arraycopy(outBuff, packHeadLen+1+checkStr.length+mkKeyTwoStr.length, mkKeyCiphered2Str, 0, mkKeyCiphered2Str.length);
		
		if(!Hex2Str(checkStr, mkCheckValue, checkStr.length))return -1;
		if(!Hex2Str(mkKeyTwoStr, mkKeyTwo, mkKeyTwoStr.length))return -1;
		if(!Hex2Str(mkKeyCiphered2Str, mkKeyCiphered2, mkKeyCiphered2Str.length))return -1;
		
		return HsmLink.errCode;
	}
	
	/**
	 * Sends the 8 decoded key bytes, the index, dataLen and inData. macOut.length/2 reply bytes
	 * come back and are written as hex into macOut.
	 */
	public int SecGnNMacU(byte[] mkKeyCiphered,short idxMK,byte[] inData,short dataLen,byte[] macOut) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(mkKeyCiphered==null||inData==null||macOut==null)return -1;
		if(idxMK>255||mkKeyCiphered.length!=16)return -1;
		
		byte[] mkKeyStr=new byte[mkKeyCiphered.length/2];
		byte[] macOutStr=new byte[macOut.length/2];
		
		if(!Str2Hex(mkKeyCiphered, mkKeyStr, mkKeyCiphered.length))return -1;
		
		bytebuf.put((byte)0xf3);
		bytebuf.put(mkKeyStr);
		bytebuf.putShort(idxMK);
		bytebuf.putShort(dataLen);
		bytebuf.put(inData);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, packHeadLen+1+macOutStr.length, packHeadLen);
		hsmLink.TearDownConnection();
		
		System.arraycopy(outBuff, packHeadLen+1, macOutStr, 0, macOutStr.length);
		
		if(!Hex2Str(macOutStr, macOut, macOutStr.length))return -1;
		
		return HsmLink.errCode;
	}
	
	/**
	 * Builds an 8-byte account block from up to 14 account digits, sends it with the decoded key,
	 * and writes 8 reply bytes into pin as 16 hex characters.
	 */
	public int SecGnPIN(byte[] account,short acctLen,byte[] pkKeyCiphered,short pkIdx,byte[] pin) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(account==null||pkKeyCiphered==null||pin==null)return -1;
		// account must be exactly acctLen bytes long, which also excludes a negative acctLen.
		if(pkIdx>255||acctLen>14||pkKeyCiphered.length!=16||account.length!=acctLen||pin.length!=16)return -1;
		
		// odd-length account numbers are padded with 'F'
		short lenCard=0;
		byte[] cardStr=null;
		// For example, 13 digits are copied into a 14-byte array ending in 'F', so Str2Hex
		// receives an even count and produces 7 bytes.
		if(acctLen%2!=0){
			lenCard=(short)(acctLen+1);
			cardStr=new byte[lenCard];
			cardStr[lenCard-1]=0x46;
		}else{
			lenCard=acctLen;
			cardStr=new byte[lenCard];
		}
		System.arraycopy(account, 0, cardStr, 0, acctLen);
		
		byte[] inData=new byte[8];
		byte[] pkKeyCipheredStr=new byte[pkKeyCiphered.length/2];
		byte[] pinStr=new byte[pin.length/2];
		
		if(!Str2Hex(pkKeyCiphered, pkKeyCipheredStr, pkKeyCiphered.length))return -1;
		
		byte[] cardNo=new byte[lenCard/2];
		if(!Str2Hex(cardStr, cardNo, lenCard))return -1;
		
		// The first block byte holds the digit count, with only its low nibble kept. For 13 digits
		// it is 0x0D; for 14 digits it is 0x0E.
		inData[0]=(byte)(acctLen&0x0f);
		System.arraycopy(cardNo, 0, inData, 1, cardNo.length);
		// Unused tail bytes are set to 0xff. For 12 digits only inData[7] is filled; for 13 or 14
		// digits no byte is; for 0 digits bytes 1 to 7 all are.
		for(int ind=cardNo.length+1;ind<8;ind++){
			inData[ind]=(byte)0xff;
		}
		
		bytebuf.put((byte)0xf6);
		bytebuf.putShort(pkIdx);
		bytebuf.put(inData);
		bytebuf.put(pkKeyCipheredStr);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, packHeadLen+1+pinStr.length, packHeadLen);
		hsmLink.TearDownConnection();
		
		System.arraycopy(outBuff, packHeadLen+1, pinStr, 0, pinStr.length);
		
		if(!Hex2Str(pinStr, pin, pinStr.length))return -1;
		
		return HsmLink.errCode;
	}
	
	/**
	 * Same exchange as SecGnMK with leading byte 0xff. Here pkCheckValue must be 16 characters, so
	 * the reply is 8+4+8 bytes after the status byte.
	 */
	public int SecGnPK(short idxFrom,byte[] pkKey,byte[] pkKeyCiphered,short idxTo,byte[] pkCheckValue,byte[] pkKeyTwo) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(pkKey==null||pkKeyCiphered==null||pkCheckValue==null||pkKeyTwo==null)return -1;
		if(idxFrom>255||idxTo>255||pkKey.length!=16||pkKeyCiphered.length!=16||pkCheckValue.length!=16||pkKeyTwo.length!=8)return -1;
		
		byte[] pkKeyStr=new byte[pkKey.length/2];
		byte[] checkStr=new byte[pkCheckValue.length/2];
		byte[] pkKeyTwoStr=new byte[pkKeyTwo.length/2];
		byte[] pkKeyCipheredStr=new byte[pkKeyCiphered.length/2];
		
		if(!Str2Hex(pkKey, pkKeyStr, pkKey.length))return -1;
		
		bytebuf.put((byte)0xff);
		bytebuf.putShort(idxFrom);
		bytebuf.putShort(idxTo);
		bytebuf.put(pkKeyStr);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, packHeadLen+1+checkStr.length+pkKeyTwoStr.length+pkKeyCipheredStr.length, packHeadLen);
		hsmLink.TearDownConnection();
		
		System.arraycopy(outBuff, packHeadLen+1, checkStr, 0, checkStr.length);
		System.arraycopy(outBuff, packHeadLen+1+checkStr.length, pkKeyTwoStr, 0, pkKeyTwoStr.length);
		System.arraycopy(outBuff, packHeadLen+1+checkStr.length+pkKeyTwoStr.length, pkKeyCipheredStr, 0, pkKeyCipheredStr.length);
		
		if(!Hex2Str(checkStr, pkCheckValue, checkStr.length))return -1;
		if(!Hex2Str(pkKeyTwoStr, pkKeyTwo, pkKeyTwoStr.length))return -1;
		if(!Hex2Str(pkKeyCipheredStr, pkKeyCiphered, pkKeyCipheredStr.length))return -1;
		
		return HsmLink.errCode;
	}
	
	/**
	 * Sends three 2-byte indices, the decoded key and the flag byte. The reply is split into five
	 * fields written back as hex into pkValue, machineValue, pkCValue, mkCValue and
	 * keyEncKeyCiphered.
	 */
	public int SecGnPKMK(short idxKeyEncKey,byte[] keyEncKey,byte[] keyEncKeyCiphered,short idxPK,short idxMK,byte[] pkValue,byte[] machineValue,byte[] pkCValue,byte[] mkCValue,byte  flag) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(keyEncKey==null||keyEncKeyCiphered==null||pkValue==null||pkCValue==null||machineValue==null||mkCValue==null)return -1;
		if(idxKeyEncKey>255||idxPK>255||idxMK>255||keyEncKey.length!=16||keyEncKeyCiphered.length!=16||pkValue.length!=16||pkCValue.length!=16||machineValue.length!=8||mkCValue.length!=8)return -1;
		
		byte[] keyEncKeyStr=new byte[keyEncKey.length/2];
		byte[] keyEncKeyStr2=new byte[keyEncKeyCiphered.length/2];
		byte[] pkValueStr=new byte[pkValue.length/2];
		byte[] machineValueStr=new byte[machineValue.length/2];
		byte[] pkCValueStr=new byte[pkCValue.length/2];
		byte[] mkCValueStr=new byte[mkCValue.length/2];
		
		if(!Str2Hex(keyEncKey, keyEncKeyStr, keyEncKey.length))return -1;
		if(!Str2Hex(keyEncKeyCiphered, keyEncKeyStr2, keyEncKeyCiphered.length))return -1;
		
		bytebuf.put((byte)0xfd);
		bytebuf.putShort(idxKeyEncKey);
		bytebuf.putShort(idxPK);
		bytebuf.putShort(idxMK);
		bytebuf.put(keyEncKeyStr);
		bytebuf.put(flag);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		// With the checked lengths the reply ends at packHeadLen+1+8+4+8+4+8, that is
		// packHeadLen+33.
		hsmLink.DealWith(inBuff, len, outBuff, packHeadLen+1+pkValueStr.length+machineValueStr.length+pkCValueStr.length+mkCValueStr.length+keyEncKeyStr2.length, packHeadLen);
		hsmLink.TearDownConnection();
		
		// Fields are read in the order pkValue, machineValue, pkCValue, mkCValue,
		// keyEncKeyCiphered. Each start offset is packHeadLen+1 plus the widths of the fields
		// before it.
		System.arraycopy(outBuff, packHeadLen+1, pkValueStr, 0, pkValueStr.length);
		System.arraycopy(outBuff, packHeadLen+1+pkValueStr.length, machineValueStr, 0, machineValueStr.length);
		System.arraycopy(outBuff, packHeadLen+1+pkValueStr.length+machineValueStr.length, pkCValueStr, 0, pkCValueStr.length);
		System.arraycopy(outBuff, packHeadLen+1+pkValueStr.length+machineValueStr.length+pkCValueStr.length, mkCValueStr, 0, mkCValueStr.length);
		System.arraycopy(outBuff, packHeadLen+1+pkValueStr.length+machineValueStr.length+pkCValueStr.length+mkCValueStr.length, keyEncKeyStr2, 0, keyEncKeyStr2.length);
		
		if(!Hex2Str(pkValueStr, pkValue, pkValueStr.length))return -1;
		if(!Hex2Str(machineValueStr, machineValue, machineValueStr.length))return -1;
		if(!Hex2Str(pkCValueStr, pkCValue, pkCValueStr.length))return -1;
		if(!Hex2Str(mkCValueStr, mkCValue, mkCValueStr.length))return -1;
		if(!Hex2Str(keyEncKeyStr2, keyEncKeyCiphered, keyEncKeyStr2.length))return -1;
		
		return HsmLink.errCode;
	}
	
	/**
	 * Sends the index, verToKey (1 or 2), inKeyLen (0 or 1), the decoded key and a 4-byte check
	 * value. The 8 reply bytes are written into keyOut as 16 hex characters.
	 */
	public int SecKeyConv(byte[] keyCiphered,byte[] keyCV,short srcKeyIndex,byte verToKey,byte inKeyLen,byte[] keyOut) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(keyCiphered==null||keyOut==null)return -1;
		if(srcKeyIndex>255||keyCiphered.length!=16||keyOut.length!=16)return -1;
		if(verToKey!=1&&verToKey!=2)return -1;
		if(inKeyLen!=0&&inKeyLen!=1)return -1;
		
		byte[] keyCipheredStr=new byte[keyCiphered.length/2];
		// Always 4 bytes. When inKeyLen is 0, keyCV is neither checked nor read, and four zero
		// bytes are sent in its place.
		byte[] keyCVStr=new byte[4];
		byte[] keyOutStr=new byte[keyOut.length/2];
		
		// Only for inKeyLen 1 must keyCV be non-null and exactly 8 hex characters, which decode to
		// the 4 bytes.
		if(inKeyLen==1){
			if(keyCV==null)return -1;
			if(keyCV.length!=8)return -1;
			
			if(!Str2Hex(keyCV, keyCVStr, keyCV.length))return -1;
		}
		
		if(!Str2Hex(keyCiphered, keyCipheredStr, keyCiphered.length))return -1;
		
		bytebuf.put((byte)0xfc);
		bytebuf.putShort(srcKeyIndex);
		bytebuf.put(verToKey);
		bytebuf.put(inKeyLen);
		bytebuf.put(keyCipheredStr);
		// The check value is always present, so the body length does not depend on inKeyLen.
		bytebuf.put(keyCVStr);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, packHeadLen+1+keyOutStr.length, packHeadLen);
		hsmLink.TearDownConnection();
		
		System.arraycopy(outBuff, packHeadLen+1, keyOutStr, 0, keyOutStr.length);
		
		if(!Hex2Str(keyOutStr, keyOut, keyOutStr.length))return -1;
		
		return HsmLink.errCode;
	}
	
	/**
	 * Sends the 2-byte slot and 8 bytes decoded from a 16-character key, with leading byte 0xfb.
	 * Nothing is copied back, and the result is only HsmLink.errCode or -1.
	 */
	public int SecKeyIns(short keyCiphered2Slot,byte[] key2Ciphered2) throws Exception{
		packet.padPacketBefore(bytebuf);
		if(key2Ciphered2==null)return -1;
		if(keyCiphered2Slot>255||key2Ciphered2.length!=16)return -1;
		
		byte[] key2Ciphered2Str=new byte[key2Ciphered2.length/2];
		
		if(!Str2Hex(key2Ciphered2, key2Ciphered2Str, key2Ciphered2.length))return -1;
		
		bytebuf.put((byte)0xfb);
		bytebuf.putShort(keyCiphered2Slot);
		bytebuf.put(key2Ciphered2Str);
		
		int len=bytebuf.position();
		len=packet.padPacketAfter(bytebuf,len);
		
		bytebuf.position(0);
		bytebuf.get(inBuff, 0, len);
		
		hsmLink.SetUpConnection();
		hsmLink.DealWith(inBuff, len, outBuff, 0, packHeadLen);
		hsmLink.TearDownConnection();
		
		return HsmLink.errCode;
	}
	
}
