/*
 * Checks that ints and shorts written back to back, at offsets 0, 4, 6 and 10, read back unchanged
 * without overlapping.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GameScreen.saveGame writes with DrawUtil.writeInt/writeShort, Canvas2 reads the record back with readInt/readShort. */
public class SaveBytesTest {

	@Test
	public void valuesWrittenSideBySideReadBack() {
		byte[] record = new byte[12];
		DrawUtil.writeInt(200000, record, 0);
		DrawUtil.writeShort((short) -2, record, 4);
		DrawUtil.writeInt(-123456789, record, 6);
		// 40000 does not fit a short and wraps to -25536, which readShort must return.
		DrawUtil.writeShort((short) 40000, record, 10);
		assertEquals(200000, DrawUtil.readInt(record, 0));
		assertEquals(-2, DrawUtil.readShort(record, 4));
		assertEquals(-123456789, DrawUtil.readInt(record, 6));
		assertEquals((short) 40000, DrawUtil.readShort(record, 10));
	}
}
