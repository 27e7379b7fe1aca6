/*
 * Builds a list of five rows, moves the selection past both ends and checks how far the rows
 * scroll, then configures it again to clear it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Canvas2.listMenu: rows are appended, keys 2 / 8 move the selection and the rows scroll to keep it in view. */
public class ListWidgetTest {

	@Test
	public void appendedRowsScrollWithTheSelection() {
		Digits list = new Digits();
		// With these arguments the list shows 3 of its rows at once.
		list.configure(100, 66, null, 100, 20, 2, new int[] { 60, 40 });
		for (int i = 0; i < 5; ++i) {
			list.addRow(0, new String[] { "row" + i, i + "G" });
		}
		assertEquals(5, list.rowCount);
		assertEquals(3, list.visibleRows);
		assertEquals("row3", Digits.toText(list.rows[3].fields[0]));
		assertEquals("3G", Digits.toText(list.rows[3].fields[1]));

		// Five presses of 8 stop on the last row, index 4, with rows 2 to 4 shown; three presses
		// of 2 then reach index 1 and the top follows to 1.
		for (int i = 0; i < 5; ++i) {
			list.moveCursor(8);
		}
		assertEquals(4, list.selectedIndex);
		assertEquals(2, list.scrollTop);
		for (int i = 0; i < 3; ++i) {
			list.moveCursor(2);
		}
		assertEquals(1, list.selectedIndex);
		assertEquals(1, list.scrollTop);
		assertEquals(0, list.offsetY);

		// Configuring again empties the rows and resets the selection.
		list.configure(100, 66, null, 100, 20, 2, new int[] { 60, 40 });
		assertEquals(0, list.rowCount);
		assertEquals(0, list.selectedIndex);
	}
}
