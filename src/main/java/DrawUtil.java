import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Byte packing for the saves, random numbers, and the drawing of windows, bars, fades, numbers and arrows. */
public final class DrawUtil {

	/** Free-running 0..5 counter the map's quest markers bob with. */
	public static int animFrame;
	private static final Random random = new Random();
	private static int[] fadeRow = new int[1];

	/**
	 * Returns a new array one longer; the argument is left as it was, so the caller must keep the
	 * returned array.
	 */
	public static short[] appendShort(short[] list, short value) {
		short[] longer = new short[list.length + 1];
		System.arraycopy(list, 0, longer, 0, list.length);
		longer[list.length] = value;
		return longer;
	}

	/** Big-endian, as writeInt stores it. */
	public static int readInt(byte[] data, int offset) {
		// Masking with 0xff stops negative bytes from sign-extending over the higher bytes.
		// Example: 00 00 01 2C reads as 300.
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
	}

	public static short readShort(byte[] data, int offset) {
		// The cast back to short keeps the sign, so FF FF reads as -1.
		return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
	}

	public static void writeInt(int value, byte[] data, int offset) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}

	/**
	 * Only the low 16 bits of value are stored.
	 */
	public static void writeShort(int value, byte[] data, int offset) {
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	/** 0..n-1 */
	public static int randomInt(int n) {
		// n must be positive; Random.nextInt throws IllegalArgumentException otherwise.
		return random.nextInt(n);
	}

	/** a..b, both included */
	public static int randomRange(int a, int b) {
		// b must not be below a. Example: randomRange(3, 5) gives 3, 4 or 5.
		return a + random.nextInt(b - a + 1);
	}

	/** Index of an item in the inventory: the entry itself, else the first entry with its id; -1 when absent. */
	public static int findSlot(ItemEntry[] items, ItemEntry item) {
		for (int i = 0; i < items.length; ++i) {
			if (items[i] == item) {
				return i;
			}
		}

		// The identity pass comes first so that a given entry wins over another entry with the
		// same id; null slots are skipped here.
		for (int i = 0; i < items.length; ++i) {
			if (items[i] != null && items[i].itemId == item.itemId) {
				return i;
			}
		}

		return -1;
	}

	/** A window of any size from a frame image cut in 3x3 cells: corners, tiled edges and tiled middle. */
	public static void drawFrame(Graphics g, Image frame, int x, int y, int w, int h) {
		// The caller's clip is saved because every cell below sets its own clip.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int cellW = frame.getWidth() / 3;
		int cellH = frame.getHeight() / 3;
		// right and bottom are where the last column and row of cells start. Middle cells are cut
		// short so the last tiled cell ends exactly there: cell 8 and w 30 give columns at x, x+8,
		// x+16 (6 wide) and x+22.
		int right = x + w - cellW;
		int bottom = y + h - cellH;
		int py = y;
		while (true) {
			// Which third of the frame image the cell comes from: the first row of the window uses
			// the top cells, the last row the bottom cells, all others the middle cells.
			int row = py == y ? 0 : py == bottom ? 2 : 1;
			int ph = row == 1 ? Math.min(cellH, bottom - py) : cellH;
			int px = x;
			while (true) {
				int col = px == x ? 0 : px == right ? 2 : 1;
				int pw = col == 1 ? Math.min(cellW, right - px) : cellW;
				g.setClip(px, py, pw, ph);
				// Intersecting with the saved clip keeps the frame inside whatever area the caller
				// allowed.
				g.clipRect(clipX, clipY, clipW, clipH);
				// Shifting the whole image by col and row cells puts the wanted cell at (px, py).
				g.drawImage(frame, px - col * cellW, py - row * cellH, Graphics.TOP | Graphics.LEFT);
				if (px == right) {
					break;
				}
				px = Math.min(px + pw, right);
			}

			if (py == bottom) {
				break;
			}
			py = Math.min(py + ph, bottom);
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** A bar of one colour. */
	public static void fillBar(Graphics g, int color, int x, int y, int w, int h) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/** A filled box with a one-pixel border. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int fill, int border) {
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(border);
		// drawRect covers w+1 by h+1 pixels, so one is taken off to keep the border inside the w
		// by h box.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Covers the area with a colour of opacity |step| / 7 (step -7..7). */
	public static void drawFade(Graphics g, int x, int y, int w, int h, int color, int step) {
		// The sign of step is ignored, so fading in and out use the same levels. Example: step 7
		// gives 255, fully opaque; step 3 gives 109.
		int alpha = Math.abs(step) * 255 / 7;
		if (alpha >= 255) {
			g.setColor(color);
			g.fillRect(x, y, w, h);
		} else if (alpha > 0) {
			int argb = alpha << 24 | color & 0xffffff;
			// The row buffer is kept between calls and rebuilt only when it is too short or the
			// colour changes. Every element holds the same value, so checking element 0 is enough.
			// It grows but never shrinks.
			if (fadeRow.length < w || fadeRow[0] != argb) {
				fadeRow = new int[Math.max(w, fadeRow.length)];
				for (int i = fadeRow.length - 1; i >= 0; --i) {
					fadeRow[i] = argb;
				}
			}

			for (int row = 0; row < h; ++row) {
				// A single row of pixels is drawn h times, so the buffer never needs to cover the
				// full height.
				g.drawRGB(fadeRow, 0, w, x, y + row, w, 1, true);
			}
		}
	}

	/** Text in fg with a one-pixel outline in bg. */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int fg, int bg) {
		g.setColor(bg);
		// The four offset copies in bg come first, and fg is drawn last on top of them.
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(fg);
		g.drawString(text, x, y, anchor);
	}

	/** An outlined triangle in the box (x, y, w, h) pointing right (dir 1) or left (dir 3). */
	public static void drawTriangle(Graphics g, int x, int y, int w, int h, int dir, int fill, int outline) {
		// Any dir other than 1 points left.
		int baseX = dir == 1 ? x : x + w;
		int tipX = dir == 1 ? x + w : x;
		g.setColor(fill);
		g.fillTriangle(baseX, y, baseX, y + h, tipX, y + h / 2);
		g.setColor(outline);
		g.drawLine(baseX, y, baseX, y + h);
		g.drawLine(baseX, y, tipX, y + h / 2);
		g.drawLine(baseX, y + h, tipX, y + h / 2);
	}

	/** A number in glyphs cut from a strip whose cell i is digit i, each clipped to its cell; anchor LEFT, HCENTER or RIGHT. */
	public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int glyphW, int spacing, int anchor) {
		String digits = String.valueOf(value);
		int n = digits.length();
		// Example: 3 digits with glyphW 8 and spacing 1 give a width of 26.
		int total = n * glyphW + (n - 1) * spacing;
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= total >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= total;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		for (int i = 0; i < n; ++i) {
			// setClip replaces the caller's clip rather than narrowing it; the saved clip is put
			// back after the loop.
			g.setClip(x, y, glyphW, strip.getHeight());
			g.drawImage(strip, x - (digits.charAt(i) - '0') * glyphW, y, Graphics.TOP | Graphics.LEFT);
			x += glyphW + spacing;
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	/**
	 * A vertical scroll bar beside a list: a track with a thumb at pos of count, and the up / down arrows (cells 11
	 * and 12 of the 13-cell number strip of the handle) where there is more to see; long for the 156-pixel menu
	 * areas, short for the battle list. Drawn in its own box, whatever clip the caller left; that clip is kept.
	 */
	public static void drawScrollBar(Graphics g, int strip, int x, int y, int pos, int count, boolean tall) {
		Image image = ImageBank.images[strip];
		int cellW = image.getWidth() / 13;
		int cellH = image.getHeight();
		// The track is 136 or 96 pixels, arrows included.
		int length = tall ? 136 : 96;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip(x, y, cellW, length);
		g.setColor(0x808080);
		// The track line runs between the two arrow cells.
		g.drawLine(x + (cellW >> 1), y + cellH, x + (cellW >> 1), y + length - cellH);
		if (count > 1) {
			g.setColor(0xffffff);
			// Only drawn for two or more entries, which also keeps count - 1 from being zero. pos
			// 0 sits just below the up arrow and pos count-1 just above the down arrow. Example:
			// length 136, cellH 8, count 11, pos 5 gives y + 8 + 112 * 5 / 10 = y + 64.
			g.fillRect(x, y + cellH + (length - 3 * cellH) * pos / (count - 1), cellW, cellH);
		}

		// The up arrow is shown only when something lies above.
		if (pos > 0) {
			g.setClip(x, y, cellW, cellH);
			g.drawImage(image, x - 11 * cellW, y, Graphics.TOP | Graphics.LEFT);
		}

		if (pos < count - 1) {
			g.setClip(x, y + length - cellH, cellW, cellH);
			g.drawImage(image, x - 12 * cellW, y + length - cellH, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** The full screen tiled with an image, with a title in the middle. */
	public static void drawBackground(Graphics g, String title, Image tile) {
		// Fixed to the 240x320 screen; the last tiles may run past the edge.
		for (int y = 0; y < 320; y += tile.getHeight()) {
			for (int x = 0; x < 240; x += tile.getWidth()) {
				g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setColor(0xffffff);
		g.drawString(title, 120, 160, Graphics.TOP | Graphics.HCENTER);
	}
}
