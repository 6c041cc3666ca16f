/*
 * Checks that BmsPin decrypts a PIN only under its own key and ignores PIN characters past eight
 * and key characters past sixteen.
 */
package cymevik.bmspin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class BmsPinTest {

	@Test
	void decBmsPinGivesThePinBackUnderTheSameKeyOnly() {
		String cipher = BmsPin.EncBmsPIN("123456", "branch-key-0001");
		assertEquals(16, cipher.length());
		assertEquals("123456", BmsPin.DecBmsPIN(cipher, "branch-key-0001"));
		assertNotEquals("123456", BmsPin.DecBmsPIN(cipher, "branch-key-0002"));
	}

	@Test
	void pinsPastEightAndKeysPastSixteenCharactersAreCut() {
		// Equal cipher texts prove the ninth digit and the trailing XYZ are dropped.
		assertEquals(BmsPin.EncBmsPIN("12345678", "0123456789abcdef"),
				BmsPin.EncBmsPIN("123456789", "0123456789abcdefXYZ"));
	}
}
