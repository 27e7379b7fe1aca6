import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The list widget (Canvas2.listMenu): rows of text fields the screens draw themselves, a selection moved with the
 * keys 2 / 8 and kept in view. Also the text fields: fit stores a text for a column width and returns its handle;
 * drawField draws it clipped to its cell, sliding sideways while it is selected and too long.
 */
public final class Digits {

	/** One row: the handles of its fields, one per column. */
	public static final class Row {
		public int[] fields;
	}

	public Row[] rows = new Row[8];
	public int rowCount;
	public int selectedIndex;
	/** index of the first visible row */
	public int scrollTop;
	public int visibleRows;
	public int width;
	public int itemWidth;
	public int itemHeight;
	public int spacing;
	public int[] columnWidths;
	/** y of the selected row below the first visible one */
	public int offsetY;

	private static String[] texts = new String[32];
	private static int[] widths = new int[32];
	private static int fieldCount;
	private static int slidingField = -1;
	private static int slide;

	/** Sets the list's geometry (w x h, rows of itemW x itemH, spacing between rows, column widths) and empties it. */
	public void configure(int w, int h, Font font, int itemW, int itemH, int spacing, int[] colWidths) {
		this.width = w;
		this.itemWidth = itemW;
		this.itemHeight = itemH;
		this.spacing = spacing;
		this.columnWidths = colWidths;
		// visibleRows rounds down: h 100 with rows of 18 and spacing 2 gives 5.
		this.visibleRows = h / (itemH + spacing);
		reset();
	}

	public void reset() {
		this.rowCount = 0;
		this.selectedIndex = 0;
		this.scrollTop = 0;
		this.offsetY = 0;
	}

	/** Appends a row of texts, one per column (the index callers pass is not needed: rows go in order). */
	public void addRow(int index, String[] rowTexts) {
		if (this.rowCount == this.rows.length) {
			// The row array doubles when full.
			Row[] more = new Row[this.rowCount * 2];
			System.arraycopy(this.rows, 0, more, 0, this.rowCount);
			this.rows = more;
		}

		Row row = new Row();
		row.fields = new int[rowTexts.length];
		for (int i = rowTexts.length - 1; i >= 0; --i) {
			// Each text shares its handle with any equal text fitted to the same width.
			row.fields[i] = fit(rowTexts[i], this.columnWidths[i]);
		}

		this.rows[this.rowCount++] = row;
	}

	/** Key 2 moves the selection up, 8 down; the rows scroll to keep it in view. */
	public void moveCursor(int key) {
		if (key == 2 && this.selectedIndex > 0) {
			--this.selectedIndex;
		} else if (key == 8 && this.selectedIndex < this.rowCount - 1) {
			++this.selectedIndex;
		}

		// The view scrolls only as far as needed: up to the selection, or until it is the last
		// visible row.
		if (this.selectedIndex < this.scrollTop) {
			this.scrollTop = this.selectedIndex;
		} else if (this.selectedIndex >= this.scrollTop + this.visibleRows) {
			this.scrollTop = this.selectedIndex - this.visibleRows + 1;
		}

		// Selection 7 with scrollTop 3 and rows of 18 + 2 gives 80.
		this.offsetY = (this.selectedIndex - this.scrollTop) * (this.itemHeight + this.spacing);
	}

	/** The handle of a text fitted to a width (the same text and width share one handle). */
	public static int fit(String text, int width) {
		// Handles are never freed, so the table grows with every distinct text and width.
		for (int f = fieldCount - 1; f >= 0; --f) {
			if (widths[f] == width && texts[f].equals(text)) {
				return f;
			}
		}

		if (fieldCount == texts.length) {
			String[] moreTexts = new String[fieldCount * 2];
			int[] moreWidths = new int[fieldCount * 2];
			System.arraycopy(texts, 0, moreTexts, 0, fieldCount);
			System.arraycopy(widths, 0, moreWidths, 0, fieldCount);
			texts = moreTexts;
			widths = moreWidths;
		}

		texts[fieldCount] = text;
		widths[fieldCount] = width;
		return fieldCount++;
	}

	public static String toText(int field) {
		return texts[field];
	}

	/**
	 * Draws a field in the cell (x, y, w, h), placed by the anchor's LEFT / HCENTER / RIGHT. A text wider than its
	 * width starts at the left; while selected it slides to show its end, then starts over.
	 */
	public static void drawField(Graphics g, int field, int x, int y, int w, int h, int anchor, boolean selected) {
		String text = texts[field];
		int overflow = g.getFont().stringWidth(text) - widths[field];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// clipRect narrows the caller's clip, which is put back at the end.
		g.clipRect(x, y, w, h);
		if (overflow > 0) {
			int shift = 0;
			if (selected) {
				// Only one field slides at a time, across all lists. Each call is one step: the
				// text waits 10 calls, moves 1 px a call up to overflow, pauses, then restarts
				// once slide passes overflow + 20.
				if (slidingField != field || slide > overflow + 20) {
					slidingField = field;
					slide = 0;
				}
				shift = Math.min(overflow, Math.max(0, slide++ - 10));
			}
			// An overflowing text is always drawn from the left, whatever the anchor.
			g.drawString(text, x - shift, y, Graphics.TOP | Graphics.LEFT);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			g.drawString(text, x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
		} else if ((anchor & Graphics.RIGHT) != 0) {
			g.drawString(text, x + w, y, Graphics.TOP | Graphics.RIGHT);
		} else {
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}
}
