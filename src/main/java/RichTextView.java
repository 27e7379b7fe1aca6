import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapping, paged text box. Markup: %n% new line, %cN% colour N of the colour table, %c% the default colour.
 * A page is as many lines as fit in the box height (pageHeight).
 */
public final class RichTextView {

	/** Height of the box (one page); getTextHeight() is the height of the whole text. */
	public int pageHeight;
	private int width;
	private Font font;
	private int lineHeight;
	private int defaultColor;
	/**
	 * Codes outside this table, and -1, draw in defaultColor.
	 */
	private int[] colors = { 0xFFFF00, 0xFF0000 };
	/** visible characters ('\n' for %n%) and the colour code of each (-1 = default) */
	private char[] chars = new char[0];
	private byte[] codes = new byte[0];
	/** start and end (exclusive) of each wrapped line in chars */
	private int[] starts = new int[0];
	private int[] ends = new int[0];
	private int shownPage = -1;
	private int shownChars;

	public final void setFont(Font font) {
		this.font = font;
		this.lineHeight = font.getHeight();
		wrap();
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.pageHeight = height;
		wrap();
	}

	public final void setColor(int color) {
		this.defaultColor = color;
	}

	public final void setColors(int[] colors) {
		this.colors = colors;
	}

	public final void setText(String text) {
		int length = text.length();
		// Markup only removes characters, so buffers as long as the text are enough.
		char[] visible = new char[length];
		byte[] visibleCodes = new byte[length];
		int count = 0;
		byte code = -1;
		for (int i = 0; i < length; ++i) {
			char ch = text.charAt(i);
			if (ch == '%') {
				if (text.startsWith("%n%", i)) {
					// %n% is kept as '\n' so that wrap breaks the line there.
					visible[count] = '\n';
					visibleCodes[count++] = code;
					i += 2;
					continue;
				}
				if (text.startsWith("%c", i)) {
					int close = text.indexOf('%', i + 2);
					// "%c%" returns to the default colour.
					if (close == i + 2) {
						code = -1;
						i = close;
						continue;
					}
					if (close > i + 2) {
						try {
							// The code is cast to byte, so 300 becomes 44. A code that is not a
							// number falls through, and the '%' is shown as text.
							code = (byte) Integer.parseInt(text.substring(i + 2, close));
							i = close;
							continue;
						} catch (NumberFormatException e) {
						}
					}
				}
			}
			visible[count] = ch;
			visibleCodes[count++] = code;
		}
		this.chars = new char[count];
		this.codes = new byte[count];
		System.arraycopy(visible, 0, this.chars, 0, count);
		System.arraycopy(visibleCodes, 0, this.codes, 0, count);
		// New text restarts the typing on the next paint.
		this.shownPage = -1;
		wrap();
	}

	public final void clear() {
		setText("");
	}

	/** Breaks the text into lines no wider than the box, at spaces where possible. */
	private void wrap() {
		Vector lines = new Vector();
		int n = this.chars.length;
		int i = 0;
		while (i < n) {
			int start = i;
			int space = -1;
			int lineWidth = 0;
			while (i < n && this.chars[i] != '\n') {
				// setFont must come before any text is wrapped.
				int charWidth = this.font.charWidth(this.chars[i]);
				// i > start lets every line take at least one character, even one wider than the
				// box.
				if (lineWidth + charWidth > this.width && i > start) {
					break;
				}
				if (this.chars[i] == ' ') {
					space = i;
				}
				lineWidth += charWidth;
				++i;
			}
			int end = i;
			// A newline or space at the break is consumed, so it does not start the next line.
			if (i < n && this.chars[i] == '\n' || i < n && this.chars[i] == ' ') {
				++i;
			} else if (i < n && space > start) {
				end = space;
				i = space + 1;
			}
			lines.addElement(new int[] { start, end });
		}
		this.starts = new int[lines.size()];
		this.ends = new int[lines.size()];
		for (int l = 0; l < this.starts.length; ++l) {
			int[] line = (int[]) lines.elementAt(l);
			this.starts[l] = line[0];
			this.ends[l] = line[1];
		}
	}

	public final int getLineCount() {
		return this.starts.length;
	}

	private int linesPerPage() {
		// At least one line per page, even when the box is shorter than a line.
		return Math.max(1, this.pageHeight / this.lineHeight);
	}

	/** Number of pages. */
	public final int pageCount() {
		// Rounded up: 7 lines at 3 per page give 3 pages.
		return (this.starts.length + linesPerPage() - 1) / linesPerPage();
	}

	public final int getTextHeight() {
		return this.starts.length * this.lineHeight;
	}

	/**
	 * Draws one page in the box whose top-left corner is x, y; the anchor's LEFT / HCENTER / RIGHT aligns each line.
	 * Unless showAll, the page is typed out a little more on every call. Returns true once the page is fully shown.
	 */
	public final boolean paint(Graphics g, int x, int y, int anchor, int page, boolean showAll) {
		int first = page * linesPerPage();
		int last = Math.min(this.starts.length, first + linesPerPage());
		int total = 0;
		for (int l = first; l < last; ++l) {
			// Counts only drawn characters; consumed newlines and spaces are not included.
			total += this.ends[l] - this.starts[l];
		}
		if (page != this.shownPage) {
			this.shownPage = page;
			this.shownChars = 0;
		}
		// Two more characters appear per call. Moving to another page restarts from zero.
		this.shownChars = showAll ? total : Math.min(total, this.shownChars + 2);
		drawLines(g, x, y, anchor, first, last, this.shownChars);
		return this.shownChars >= total;
	}

	/** Draws one page in full, lines left-aligned. */
	public final void drawList(Graphics g, int x, int y, int page) {
		paint(g, x, y, Graphics.LEFT, page, true);
	}

	/** Draws all lines. */
	public final void paint(Graphics g, int x, int y) {
		drawLines(g, x, y, Graphics.LEFT, 0, this.starts.length, this.chars.length);
	}

	/** Draws the lines that fit in the box, from firstLine on. */
	public final void drawText(Graphics g, int x, int y, int firstLine) {
		drawLines(g, x, y, Graphics.LEFT, firstLine, Math.min(this.starts.length, firstLine + linesPerPage()), this.chars.length);
	}

	private void drawLines(Graphics g, int x, int y, int anchor, int first, int last, int limit) {
		g.setFont(this.font);
		for (int l = first; l < last && limit > 0; ++l) {
			// limit counts the characters still to show across the lines of the page.
			int end = Math.min(this.ends[l], this.starts[l] + limit);
			limit -= end - this.starts[l];
			int lx = x;
			if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
				// Alignment uses the full line width even while it is only partly typed, so lines
				// do not shift as they type out.
				int free = this.width - this.font.charsWidth(this.chars, this.starts[l], this.ends[l] - this.starts[l]);
				lx += (anchor & Graphics.HCENTER) != 0 ? free / 2 : free;
			}
			for (int i = this.starts[l]; i < end;) {
				int run = i;
				// Each run of one colour is drawn with a single drawChars call.
				while (run < end && this.codes[run] == this.codes[i]) {
					++run;
				}
				int code = this.codes[i];
				g.setColor(code >= 0 && code < this.colors.length ? this.colors[code] : this.defaultColor);
				g.drawChars(this.chars, i, run - i, lx, y + (l - first) * this.lineHeight, Graphics.TOP | Graphics.LEFT);
				lx += this.font.charsWidth(this.chars, i, run - i);
				i = run;
			}
		}
	}

	/** Replaces %0%, %1%, ... in the template with the arguments. */
	public static String format(String template, String[] args) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < template.length(); ++i) {
			char ch = template.charAt(i);
			int close = template.indexOf('%', i + 1);
			// "%%" and markers that are not numbers, such as "%c1%", are kept as text. An index
			// beyond args throws ArrayIndexOutOfBoundsException. Example: "%0% got %1%" with
			// {"Hero", "5"} gives "Hero got 5".
			if (ch == '%' && close > i + 1) {
				try {
					out.append(args[Integer.parseInt(template.substring(i + 1, close))]);
					i = close;
					continue;
				} catch (NumberFormatException e) {
				}
			}
			out.append(ch);
		}
		return out.toString();
	}
}
