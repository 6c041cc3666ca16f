/*
 * Runs PeriHsm against the JricHsm and EbipServer stubs on loopback ports, with conf files naming
 * those ports. The EBIP table supplies each ZID's random number, and the expected values rebuild
 * working keys from it with the stub's helpers. The slots used, 36 for branch MACs, 52 for branch
 * PINs, 49 for terminal PINs and 66 for the PPK, are the ones these expectations require of
 * PeriHsm.
 */
package cymevik.perihsm;

import static hsm.JricHsm.des;
import static hsm.JricHsm.mac;
import static hsm.JricHsm.xor;
import static org.bouncycastle.util.encoders.Hex.decode;
import static org.bouncycastle.util.encoders.Hex.toHexString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import ebip.EbipServer;
import hsm.JricHsm;

class PeriHsmTest {
	/**
	 * Each line is a ZID padded with f to 16 hex digits, a space, then its random number, as
	 * EbipServer reads them.
	 */
	private static final String BRANCH = "0001ffffffffffff 0123456789abcdef",
			TERMINAL_FROM = "10000001ffffffff 1122334455667788", TERMINAL_TO = "10000002ffffffff 8877665544332211";
	private static final String CARD = "6222020200012345";
	/**
	 * The clear PIN block: 06 for six digits, the digits, then f padding.
	 */
	private static final byte[] CLEAR_PIN = decode("06123456ffffffff");

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		Path table = Files.write(dir.resolve("ebip.txt"),
				Arrays.asList(BRANCH, TERMINAL_FROM, TERMINAL_TO, "000gffffffffffff 0123456789abcdef"));
		JricHsm hsm = new JricHsm(0, 0);
		EbipServer ebip = new EbipServer(0, table.toString());
		// Daemon threads, so the stubs' accept loops never hold the JVM open.
		for (Runnable stub : new Runnable[] {hsm, ebip}) {
			Thread thread = new Thread(stub);
			thread.setDaemon(true);
			thread.start();
		}
		Path hsmConf = Files.write(dir.resolve("hsm.conf"),
				Arrays.asList("MAIN=127.0.0.1", "BACK=127.0.0.1", "PORT=" + hsm.getPort(), "TIMEOUT=5000"));
		Path ebipConf = Files.write(dir.resolve("ebip.conf"),
				Arrays.asList("EBIPHOST=127.0.0.1", "PORT=" + ebip.getPort(), "TIMEOUT=5000"));
		PeriHsm.Init(hsmConf.toString(), ebipConf.toString());
	}

	private static byte[] slot(int index) {
		byte[] key = new byte[8];
		Arrays.fill(key, (byte) index);
		return key;
	}

	// the working key of a terminal or a branch: its table line's ZID and random number under the slot
	private static byte[] work(int index, String tableLine) throws Exception {
		String[] zidAndRn = tableLine.split(" ");
		return des(true, slot(index), xor(decode(zidAndRn[0]), decode(zidAndRn[1])));
	}

	private static String hex(byte[] bytes) {
		return toHexString(bytes).toUpperCase();
	}

	@Test
	void genMacHqMacsUnderTheBranchKeyAndHashesLongData() throws Exception {
		byte[] data = "0200 6222020200012345 000000010000".getBytes();
		assertEquals(hex(mac(work(36, BRANCH), data)), PeriHsm.GenMacHq(data, "0001"));
		byte[] longData = new byte[1024];
		// 1024 bytes are not MACed directly: PeriHsm MACs their 20-byte SHA-1 digest instead.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(longData);
		assertEquals(hex(mac(work(36, BRANCH), digest)), PeriHsm.GenMacHq(longData, "0001"));
	}

	@Test
	void genPinHqGivesThePinBlockUnderTheBranchKey() throws Exception {
		// The 16 card digits, decoded to 8 bytes, are XORed into the PIN block before encryption.
		assertEquals(hex(des(true, work(52, BRANCH), xor(CLEAR_PIN, decode(CARD)))),
				PeriHsm.GenPinHq("0001", CARD, "123456"));
	}

	@Test
	void convPinT2TMovesAPinBlockBetweenTerminals() throws Exception {
		String pinBlock = hex(des(true, work(49, TERMINAL_FROM), CLEAR_PIN));
		assertEquals(hex(des(true, work(49, TERMINAL_TO), CLEAR_PIN)),
				PeriHsm.ConvPinT2T("10000001", "10000002", pinBlock));
	}

	@Test
	void convPinT2BMovesAPinBlockFromATerminalToABranch() throws Exception {
		String pinBlock = hex(des(true, work(49, TERMINAL_FROM), CLEAR_PIN));
		assertEquals(hex(des(true, work(52, BRANCH), CLEAR_PIN)), PeriHsm.ConvPinT2B("10000001", "0001", pinBlock));
	}

	@Test
	void convPinB2TMovesAPinBlockFromABranchToATerminal() throws Exception {
		String pinBlock = hex(des(true, work(52, BRANCH), CLEAR_PIN));
		assertEquals(hex(des(true, work(49, TERMINAL_TO), CLEAR_PIN)), PeriHsm.ConvPinB2T("0001", "10000002", pinBlock));
	}

	@Test
	void convPinB2PMovesAPinBlockToThePpkWithThePan() throws Exception {
		String pinBlock = hex(des(true, work(52, BRANCH), CLEAR_PIN));
		// The PAN field is 0000 and the 12 digits before the check digit: 6222020200012345 drops
		// its last 5 and keeps 202020001234.
		assertEquals(hex(des(true, slot(66), xor(CLEAR_PIN, decode("0000202020001234")))),
				PeriHsm.ConvPinB2P("0001", CARD, pinBlock));
	}

	@Test
	void genPinPpkGivesThePinBlockUnderThePpk() throws Exception {
		// No PAN is XORed in here.
		assertEquals(hex(des(true, slot(66), CLEAR_PIN)), PeriHsm.GenPinPPK("123456"));
	}

	private static void assertRefused(String message, Executable call) {
		assertEquals(message, assertThrows(Exception.class, call).getMessage());
	}

	@Test
	void refusesMissingConfsBadArgumentsUnknownZidsAndFailedHsmCommands() {
		String pinBlock = "0123456789ABCDEF";
		// The messages are PeriHsm's exact texts, for a 3-character branch ZID, a 7-character
		// terminal ZID, a 15-digit card, a 15-character PIN, and ZIDs that the table lacks, for
		// which EbipServer answers eeeeeeeeeeeeeeee.
		assertRefused("无法打开missing.conf", () -> PeriHsm.Init("missing.conf", "missing.conf"));
		assertRefused("GenMacHq: 分前ZID[001]长度错.", () -> PeriHsm.GenMacHq(new byte[8], "001"));
		assertRefused("ConvPinT2B: 终端ZID1[1000001]长度错.", () -> PeriHsm.ConvPinT2B("1000001", "0001", pinBlock));
		assertRefused("GenPinHq: 卡号[622202020001234]长度长度错.", () -> PeriHsm.GenPinHq("0001", "622202020001234", "1234"));
		assertRefused("GenPinPPK: 口令长度[15]超长.", () -> PeriHsm.GenPinPPK("123456789012345"));
		assertRefused("ConvPinB2P: 没有分前[0009]的随机数.", () -> PeriHsm.ConvPinB2P("0009", CARD, pinBlock));
		assertRefused("ConvPinT2T: 没有终端[10000003]的随机数.", () -> PeriHsm.ConvPinT2T("10000001", "10000003", pinBlock));
		// a ZID that is no hex text makes the HSM command return -1
		assertRefused("GenMacHq: SecGnMacD产生MAC错.", () -> PeriHsm.GenMacHq(new byte[8], "000g"));
	}
}
