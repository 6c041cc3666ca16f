/*
 * Checks SoftEnc's key files, named prefix.type.SYS: type 1 holds the ZMK under a fixed protection
 * key, and WriteKeyFile stores the PIN key as type 2 and the MAC key as type 3, each under its own
 * protection key, the type 3 one taken from a system property.
 */
package cymevik.softenc;

import static hsm.JricHsm.check;
import static hsm.JricHsm.des;
import static hsm.JricHsm.mac;
import static org.bouncycastle.util.encoders.Hex.decode;
import static org.bouncycastle.util.encoders.Hex.toHexString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoftEncTest {
	private static final String ZMK = "1F2E3D4C5B6A7988", PIN_KEY = "A1B2C3D4E5F60718", MAC_KEY = "0F1E2D3C4B5A6978";
	private static final String PRO_MK_KEY = "5566778899AABBCC";

	static {
		// set before SoftEnc loads, which no other test class does
		System.setProperty("cymevik.softenc.PRO_MK_KEY", PRO_MK_KEY);
	}

	@TempDir
	Path dir;

	/**
	 * Runs before each test with a fresh temporary folder, so keys written by one test never reach
	 * the next.
	 */
	@BeforeEach
	void writeZmkFile() throws Exception {
		// the ZMK under SoftEnc's protection key for type 1
		Files.write(dir.resolve("bank.1.SYS"), hex(des(true, decode("0123456789ABCDEF"), decode(ZMK))).getBytes());
		SoftEnc.Init(dir.resolve("bank").toString());
	}

	private static String hex(byte[] bytes) {
		return toHexString(bytes).toUpperCase();
	}

	// key under the ZMK, then the first 8 hex digits of its check value
	private static String underZmk(String key, boolean rightCheck) throws Exception {
		// Gives 24 hex characters, 16 for the key under the ZMK and 8 of check value; two of them
		// make the 48-character block.
		String checkValue = hex(check(decode(key))).substring(0, 8);
		return hex(des(true, decode(ZMK), decode(key))) + (rightCheck ? checkValue : "00000000");
	}

	private String keyFile(int type) throws Exception {
		return new String(Files.readAllBytes(dir.resolve("bank." + type + ".SYS")));
	}

	@Test
	void writeKeyFileStoresBothKeysUnderTheirProtectionKeys() throws Exception {
		SoftEnc.WriteKeyFile(underZmk(PIN_KEY, true) + underZmk(MAC_KEY, true));
		// The PIN key is stored under 1133557799BBDDFF, the MAC key under PRO_MK_KEY.
		assertEquals(hex(des(true, decode("1133557799BBDDFF"), decode(PIN_KEY))), keyFile(2));
		assertEquals(hex(des(true, decode(PRO_MK_KEY), decode(MAC_KEY))), keyFile(3));
	}

	@Test
	void genMacIsTheCbcMacUnderTheMacKeyAndHashesLongData() throws Exception {
		SoftEnc.WriteKeyFile(underZmk(PIN_KEY, true) + underZmk(MAC_KEY, true));
		byte[] data = "0200 6222020200012345 000000010000".getBytes();
		assertEquals(hex(mac(decode(MAC_KEY), data)), SoftEnc.GenMac(data));
		byte[] longData = new byte[1024];
		// 1024 bytes of x: SoftEnc MACs their SHA-1 digest instead.
		Arrays.fill(longData, (byte) 'x');
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(longData);
		assertEquals(hex(mac(decode(MAC_KEY), digest)), SoftEnc.GenMac(longData));
	}

	@Test
	void writeKeyFileRefusesABadBlock() throws Exception {
		String block = underZmk(PIN_KEY, true) + underZmk(MAC_KEY, true);
		assertEquals("密钥数据块长度错.",
				assertThrows(Exception.class, () -> SoftEnc.WriteKeyFile(block.substring(1))).getMessage());
		assertEquals("校验PIN-KEY错.", assertThrows(Exception.class,
				() -> SoftEnc.WriteKeyFile(underZmk(PIN_KEY, false) + underZmk(MAC_KEY, true))).getMessage());
		assertEquals("校验MAC-KEY错.", assertThrows(Exception.class,
				() -> SoftEnc.WriteKeyFile(underZmk(PIN_KEY, true) + underZmk(MAC_KEY, false))).getMessage());
	}
}
