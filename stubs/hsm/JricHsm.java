// Stands in for the JRIC hardware security module for tries and tests; it is no emulation of it.
// It answers JricCmd's requests by plain rules of its own (see README): 256 single-DES key
// slots, slot i starting as eight bytes of value i, every answer computed from the request.
// Run: java stubs/hsm/JricHsm.java PORT [TYPE]   (listens on 127.0.0.1:PORT; TYPE is JricCmd's
// packet type, 0 by default)
package hsm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class JricHsm implements Runnable {
	private static final int MAC_MISMATCH = 1, UNKNOWN_COMMAND = 2, CHECK_MISMATCH = 3;
	private final byte[][] slots = new byte[256][8];
	private final SecureRandom random = new SecureRandom();
	private final ServerSocket server;
	private final int lenField, headLen;

	public JricHsm(int port, int type) throws IOException {
		lenField = type == 2 ? 2 : type == 3 ? 4 : 0;
		headLen = lenField + (type == 1 ? 8 : type == 2 ? 4 : 0);
		for (int i = 0; i < slots.length; i++) Arrays.fill(slots[i], (byte) i);
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	// serves one connection after another, one request each
	public void run() {
		while (!server.isClosed()) {
			try (Socket client = server.accept()) {
				serve(client);
			} catch (Exception e) {
				// closed, the client went away, or a request it could not read
			}
		}
	}

	private void serve(Socket client) throws IOException, GeneralSecurityException {
		DataInputStream in = new DataInputStream(client.getInputStream());
		if (lenField != 0) {
			byte[] request = new byte[lenField == 2 ? in.readUnsignedShort() : in.readInt()];
			in.readFully(request);
			in = new DataInputStream(new ByteArrayInputStream(request));
		}
		in.readFully(new byte[headLen - lenField]);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			byte[] result = answer(in);
			body.write('A');
			body.write(result);
		} catch (Refusal refusal) {
			body.write('E');
			body.write(refusal.code);
		}
		ByteBuffer reply = ByteBuffer.allocate(headLen + body.size());
		if (lenField == 2) reply.putShort((short) (reply.capacity() - 2));
		if (lenField == 4) reply.putInt(reply.capacity() - 4);
		reply.position(headLen);
		reply.put(body.toByteArray());
		client.getOutputStream().write(reply.array());
	}

	private byte[] answer(DataInputStream in) throws IOException, GeneralSecurityException, Refusal {
		int command = in.readUnsignedByte();
		byte[] key, pin;
		switch (command) {
		case 0x00: case 0x01:
			return new byte[0];
		case 0xf9:
			return mac(slot(in), data(in));
		case 0xf7:
			key = slot(in);
			return verify(x8(in), mac(key, data(in)));
		case 0xfa:
			return mac(work(in), data(in));
		case 0xf8:
			key = work(in);
			return verify(x8(in), mac(key, data(in)));
		case 0xf3:
			key = x8(in);
			return mac(des(false, slot(in), key), data(in));
		case 0xf2:
			key = x8(in);
			key = des(false, slot(in), key);
			return verify(x8(in), mac(key, data(in)));
		case 0xf6:
			key = slot(in);
			return des(true, key, xor(x8(in), x8(in)));
		case 0xf5:
			pin = x8(in);
			pin = des(false, work(in), pin);
			return des(true, slot(in), pin);
		case 0xf1:
			pin = x8(in);
			pin = xor(des(false, work(in), pin), x8(in));
			return des(true, slot(in), pin);
		case 0xd8:
			pin = x8(in);
			pin = xor(des(false, slot(in), pin), x8(in));
			return des(true, work(in), pin);
		case 0xf4:
			pin = xor(x8(in), x8(in));
			return des(true, slot(in), pin);
		case 0xf0:
			pin = x8(in);
			pin = xor(des(false, slot(in), pin), x8(in));
			return des(true, slot(in), pin);
		case 0xfb:
			slots[in.readUnsignedShort()] = x8(in);
			return new byte[0];
		case 0xfc: {
			key = slot(in);
			int toSlot = in.readUnsignedByte(), withCheck = in.readUnsignedByte();
			key = des(false, key, x8(in));
			byte[] check = new byte[4];
			in.readFully(check);
			if (withCheck == 1 && !Arrays.equals(check, Arrays.copyOf(check(key), 4))) throw new Refusal(CHECK_MISMATCH);
			return des(true, slots[toSlot], key);
		}
		case 0xfe: case 0xff: {
			key = slot(in);
			int toSlot = in.readUnsignedShort();
			key = des(false, key, x8(in));
			byte[] fresh = fresh(toSlot);
			return join(check(fresh), Arrays.copyOf(check(fresh), 4), des(true, key, fresh));
		}
		case 0xfd: {
			key = slot(in);
			byte[] pk = fresh(in.readUnsignedShort()), mk = fresh(in.readUnsignedShort());
			key = des(false, key, x8(in));
			return join(des(true, key, pk), Arrays.copyOf(check(pk), 4), des(true, key, mk), Arrays.copyOf(check(mk), 4), check(key));
		}
		default:
			throw new Refusal(UNKNOWN_COMMAND);
		}
	}

	private byte[] slot(DataInputStream in) throws IOException {
		return slots[in.readUnsignedShort()];
	}

	// W(i,z,r) = E(K[i], z XOR r): the working key of a terminal or a branch
	private byte[] work(DataInputStream in) throws IOException, GeneralSecurityException {
		return work(in.readUnsignedShort(), x8(in), x8(in));
	}

	private byte[] work(int slot, byte[] zid, byte[] rn) throws GeneralSecurityException {
		return des(true, slots[slot], xor(zid, rn));
	}

	private byte[] fresh(int slot) {
		random.nextBytes(slots[slot] = new byte[8]);
		return slots[slot];
	}

	private static byte[] verify(byte[] macIn, byte[] mac) throws Refusal {
		if (!Arrays.equals(macIn, mac)) throw new Refusal(MAC_MISMATCH);
		return new byte[0];
	}

	private static byte[] x8(DataInputStream in) throws IOException {
		byte[] block = new byte[8];
		in.readFully(block);
		return block;
	}

	private static byte[] data(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readUnsignedShort()];
		in.readFully(data);
		return data;
	}

	public static byte[] xor(byte[] a, byte[] b) {
		byte[] out = new byte[8];
		for (int i = 0; i < 8; i++) out[i] = (byte) (a[i] ^ b[i]);
		return out;
	}

	private static byte[] join(byte[]... parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.write(part);
		return out.toByteArray();
	}

	// C(k) = E(k, eight zero bytes): a key's check value
	public static byte[] check(byte[] key) throws GeneralSecurityException {
		return des(true, key, new byte[8]);
	}

	// DES-ECB of one 8-byte block
	public static byte[] des(boolean encrypt, byte[] key, byte[] block) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
		return cipher.doFinal(block);
	}

	// the data zero-padded to a multiple of 8, DES-CBC from a zero IV, the last block
	public static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
		byte[] mac = new byte[8];
		for (int at = 0; at < data.length; at += 8)
			mac = des(true, key, xor(mac, Arrays.copyOfRange(data, at, at + 8)));
		return mac;
	}

	private static class Refusal extends Exception {
		final int code;

		Refusal(int code) {
			this.code = code;
		}
	}

	public static void main(String[] args) throws IOException {
		new JricHsm(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).run();
	}
}
