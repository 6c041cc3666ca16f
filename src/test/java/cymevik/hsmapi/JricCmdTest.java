/*
 * Drives JricCmd against the JricHsm stub on a loopback port and checks each answer against values
 * built with the stub's own des, mac, xor and check helpers. The stub starts slot i as eight bytes
 * of value i, so slot(i) rebuilds that key. Every test shares one stub, whose slots 100 to 103 and
 * 200 the key tests overwrite, while the other tests use only slots no test writes. A refusal
 * shows as an exception with HsmLink.errCode holding the stub's code.
 */
package cymevik.hsmapi;

import static hsm.JricHsm.check;
import static hsm.JricHsm.des;
import static hsm.JricHsm.mac;
import static hsm.JricHsm.xor;
import static org.bouncycastle.util.encoders.Hex.decode;
import static org.bouncycastle.util.encoders.Hex.toHexString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import hsm.JricHsm;

class JricCmdTest {
	/**
	 * 34 bytes, so the stub's mac zero-pads the fifth 8-byte block after its last two bytes.
	 */
	private static final byte[] DATA = "0200 6222020200012345 000000010000".getBytes();
	private static final short LEN = (short) DATA.length;
	/**
	 * Each is 16 hex characters; JricCmd gets them as ASCII text, while the expected values use
	 * the 8 bytes they decode to.
	 */
	private static final String KEY = "0123456789ABCDEF", ZID = "0001ffffffffffff", RN = "fedcba9876543210";
	private static JricCmd cmd;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back; at type 0 the stub
		// expects no length field and no head.
		cmd = new JricCmd(0, "127.0.0.1", serve(0).getPort());
	}

	private static JricHsm serve(int type) throws Exception {
		JricHsm hsm = new JricHsm(0, type);
		Thread thread = new Thread(hsm);
		thread.setDaemon(true);
		thread.start();
		return hsm;
	}

	private static byte[] slot(int index) {
		byte[] key = new byte[8];
		Arrays.fill(key, (byte) index);
		return key;
	}

	private static String hex(byte[] bytes) {
		return toHexString(bytes).toUpperCase();
	}

	/**
	 * Proves which key a slot holds by having the stub MAC DATA with it and comparing the 16 hex
	 * characters.
	 */
	private static void assertSlotHolds(int index, byte[] key) throws Exception {
		byte[] out = new byte[16];
		assertEquals(0, cmd.SecGnMacU((short) index, DATA, LEN, out));
		assertEquals(hex(mac(key, DATA)), new String(out));
	}

	private static void assertHsmError(int errCode, Executable call) {
		assertThrows(Exception.class, call);
		// The stub's refusal codes are 1 for a MAC mismatch and 3 for a check value mismatch.
		assertEquals(errCode, HsmLink.errCode);
	}

	@Test
	void statusCommandsSucceed() throws Exception {
		assertEquals(0, cmd.SecCmd00(null, null, null));
		assertEquals(0, cmd.SecCmd01());
	}

	@Test
	void macGenerationUsesTheSlotTheWorkingKeyOrTheGivenKey() throws Exception {
		assertSlotHolds(7, slot(7));
		byte[] out = new byte[16];
		assertEquals(0, cmd.SecGnMacD((short) 7, ZID.getBytes(), RN.getBytes(), DATA, LEN, out));
		// The working key is slot 7 encrypting ZID XOR RN.
		assertEquals(hex(mac(des(true, slot(7), xor(decode(ZID), decode(RN))), DATA)), new String(out));
		assertEquals(0, cmd.SecGnNMacU(KEY.getBytes(), (short) 7, DATA, LEN, out));
		// Here KEY comes encrypted under slot 7 and is decrypted before it MACs.
		assertEquals(hex(mac(des(false, slot(7), decode(KEY)), DATA)), new String(out));
	}

	@Test
	void macVerificationAcceptsTheRightMacOnly() throws Exception {
		byte[] mac = hex(mac(slot(7), DATA)).getBytes();
		byte[] macD = hex(mac(des(true, slot(7), xor(decode(ZID), decode(RN))), DATA)).getBytes();
		byte[] macN = hex(mac(des(false, slot(7), decode(KEY)), DATA)).getBytes();
		assertEquals(0, cmd.SecChkMacU((short) 7, DATA, LEN, mac));
		assertEquals(0, cmd.SecChkMacD((short) 7, ZID.getBytes(), RN.getBytes(), DATA, LEN, macD));
		assertEquals(0, cmd.SecChkNMacU(KEY.getBytes(), (short) 7, DATA, LEN, macN));
		// Each case changes one input: slot 8 for 7, KEY for RN, or the plain slot MAC where the
		// decrypted-key MAC is due.
		assertHsmError(1, () -> cmd.SecChkMacU((short) 8, DATA, LEN, mac));
		assertHsmError(1, () -> cmd.SecChkMacD((short) 7, ZID.getBytes(), KEY.getBytes(), DATA, LEN, macD));
		assertHsmError(1, () -> cmd.SecChkNMacU(KEY.getBytes(), (short) 7, DATA, LEN, mac));
	}

	@Test
	void pinBlocksAreTranslatedBetweenSlots() throws Exception {
		byte[] out = new byte[16];
		assertEquals(0, cmd.SecConvPIN2(KEY.getBytes(), RN.getBytes(), (short) 9, out));
		assertEquals(hex(des(true, slot(9), xor(decode(KEY), decode(RN)))), new String(out));
		assertEquals(0, cmd.SecConvPIN4(KEY.getBytes(), (short) 8, RN.getBytes(), (short) 9, out));
		assertEquals(hex(des(true, slot(9), xor(des(false, slot(8), decode(KEY)), decode(RN)))), new String(out));
	}

	@Test
	void generatedKeysComeUnderTheGivenKeyAndServeThroughTheirSlots() throws Exception {
		// KEY decrypted under slot 10; generated keys come back encrypted under this.
		byte[] kek = des(false, slot(10), decode(KEY));
		byte[] cipher = new byte[16], check = new byte[16], check4 = new byte[8];
		assertEquals(0, cmd.SecGnMK((short) 10, KEY.getBytes(), cipher, (short) 100, check, check4));
		// The new key exists only in slot 100, so it is recovered from its cipher text; check is
		// its full check value in hex and check4 the first 8 of those characters.
		byte[] mk = des(false, kek, decode(new String(cipher)));
		assertEquals(hex(check(mk)), new String(check));
		assertEquals(hex(check(mk)).substring(0, 8), new String(check4));
		assertSlotHolds(100, mk);
		assertEquals(0, cmd.SecGnPK((short) 10, KEY.getBytes(), cipher, (short) 101, check, check4));
		assertSlotHolds(101, des(false, kek, decode(new String(cipher))));

		byte[] pkValue = new byte[16], pkCheck4 = new byte[8], mkValue = new byte[16], mkCheck4 = new byte[8];
		byte[] kekCheck = "0000000000000000".getBytes();
		assertEquals(0, cmd.SecGnPKMK((short) 10, KEY.getBytes(), kekCheck, (short) 102, (short) 103,
				pkValue, pkCheck4, mkValue, mkCheck4, (byte) 0));
		byte[] pk = des(false, kek, decode(new String(pkValue))), mk2 = des(false, kek, decode(new String(mkValue)));
		assertEquals(hex(check(pk)).substring(0, 8), new String(pkCheck4));
		assertEquals(hex(check(mk2)).substring(0, 8), new String(mkCheck4));
		assertEquals(hex(check(kek)), new String(kekCheck));
		assertSlotHolds(102, pk);
		assertSlotHolds(103, mk2);
	}

	@Test
	void installedKeysServeAndKeysConvertOnlyWithTheirCheckValue() throws Exception {
		assertEquals(0, cmd.SecKeyIns((short) 200, KEY.getBytes()));
		assertSlotHolds(200, decode(KEY));
		byte[] key = decode(RN), out = new byte[16];
		byte[] cipher = hex(des(true, slot(11), key)).getBytes();
		byte[] check4 = hex(check(key)).substring(0, 8).getBytes();
		// The result is RN's key moved from under slot 11 to under slot 2.
		assertEquals(0, cmd.SecKeyConv(cipher, check4, (short) 11, (byte) 2, (byte) 1, out));
		assertEquals(hex(des(true, slot(2), key)), new String(out));
		// A wrong 4-byte check value makes the stub refuse with code 3.
		assertHsmError(3, () -> cmd.SecKeyConv(cipher, "00000000".getBytes(), (short) 11, (byte) 2, (byte) 1, out));
	}

	@Test
	void argumentChecksReturnMinusOneBeforeAnythingIsSent() throws Exception {
		int closedPort;
		// A port bound and released at once, so nothing listens there; each -1 must come from
		// checks made before any connection.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		JricCmd offline = new JricCmd(0, "127.0.0.1", closedPort);
		byte[] out = new byte[16];
		// In turn: slot 256 past the 256 slots, an 8-byte output where 16 are due, a null MAC, an
		// X in key text, byte arguments 3 or 1,1 with a null check value, and two refused SecGnPIN
		// inputs.
		assertEquals(-1, offline.SecGnMacU((short) 256, DATA, LEN, out));
		assertEquals(-1, offline.SecGnMacU((short) 7, DATA, LEN, new byte[8]));
		assertEquals(-1, offline.SecChkMacU((short) 7, DATA, LEN, null));
		assertEquals(-1, offline.SecKeyIns((short) 7, "0123456789ABCDEX".getBytes()));
		assertEquals(-1, offline.SecKeyConv(KEY.getBytes(), null, (short) 7, (byte) 3, (byte) 0, out));
		assertEquals(-1, offline.SecKeyConv(KEY.getBytes(), null, (short) 7, (byte) 1, (byte) 1, out));
		assertEquals(-1, offline.SecGnPIN("1234".getBytes(), (short) 5, KEY.getBytes(), (short) 7, out));
		assertEquals(-1, offline.SecGnPIN("6222020200012345".getBytes(), (short) 16, KEY.getBytes(), (short) 7, out));
	}

	@Test
	void packetTypesOneToThreeCarryTheCommand() throws Exception {
		for (int type = 1; type <= 3; type++) {
			byte[] out = new byte[16];
			// Each type gets its own stub, which reads type 1 with an 8-byte head, type 2 with a
			// 2-byte length and 4-byte head, type 3 with a 4-byte length only.
			assertEquals(0, new JricCmd(type, "127.0.0.1", serve(type).getPort()).SecGnMacU((short) 7, DATA, LEN, out));
			assertEquals(hex(mac(slot(7), DATA)), new String(out));
		}
	}

	@Test
	void aReplyThatArrivesInPiecesIsReadWhole() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread hsm = new Thread(() -> {
				try (Socket client = server.accept()) {
					// A type-0 SecGnMacU request is the command byte, a 2-byte slot, a 2-byte data
					// length and the data: 1 + 2 + 2 + 34 = 39 bytes.
					new DataInputStream(client.getInputStream()).readFully(new byte[5 + LEN]);
					OutputStream out = client.getOutputStream();
					// The 'A' success byte arrives alone and the 8-byte MAC 200 ms later, so
					// JricCmd must keep reading until the whole reply is in.
					out.write('A');
					out.flush();
					Thread.sleep(200);
					out.write(mac(slot(7), DATA));
				} catch (Exception e) {
					// the test's assertions tell
				}
			});
			hsm.start();
			byte[] out = new byte[16];
			assertEquals(0, new JricCmd(0, "127.0.0.1", server.getLocalPort()).SecGnMacU((short) 7, DATA, LEN, out));
			assertEquals(hex(mac(slot(7), DATA)), new String(out));
			hsm.join();
		}
	}
}
