/*
 * Checks HsmPacketTypeField's type-2 frame: a 2-byte length of head plus body (8 + 3 = 11), the
 * head, the body, then the tail at offset 13, with padPacketAfter returning the total 14.
 */
package cymevik.hsmapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class HsmPacketTypeFieldTest {

	@Test
	void typeTwoStartsWithTheLengthThenTheHeadAndEndsWithTheTail() {
		HsmPacketTypeField field = new HsmPacketTypeField(2, 8, 1);
		ByteBuffer buf = ByteBuffer.allocate(64);
		field.padPacketBefore(buf, new byte[8], "HEAD0001".getBytes());
		buf.put(new byte[] {0x01, 0x02, 0x03});
		assertEquals(2 + 8 + 3 + 1, field.padPacketAfter(buf, buf.position(), new byte[] {0x7f}));
		assertEquals(8 + 3, buf.getShort(0));
		assertEquals("HEAD0001", new String(buf.array(), 2, 8));
		assertEquals(0x7f, buf.get(13));
	}
}
