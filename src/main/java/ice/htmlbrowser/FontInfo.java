package ice.htmlbrowser;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

/**
 * The fonts of a document. A font index holds the HTML size 1..7 less one in its low three bits
 * (3 is the base size), then BOLD, ITALIC and FIXED (fixed pitch).
 */
class FontInfo {

	static final int BOLD = 8;
	static final int ITALIC = 16;
	static final int FIXED = 32;
	static final int BASE = 2;		// size 3, proportional, plain

	// Point size of each HTML size, for a base font of 12 points.
	private static final int[] sizes = { 8, 10, 12, 14, 18, 24, 36 };

	private Font propFont, fixFont;
	private Font[] fonts = new Font[64];
	private FontMetrics[] metrics = new FontMetrics[64];

	FontInfo() {
		this(new Font("Serif", Font.PLAIN, 14), new Font("Monospaced", Font.PLAIN, 13));
	}

	FontInfo(Font prop, Font fix) {
		propFont = prop;
		fixFont = fix;
	}

	Font getPropFont() {
		return propFont;
	}

	Font getFixFont() {
		return fixFont;
	}

	/**
	 * The index with its size replaced by size, kept within 1..7.
	 */
	static int withSize(int idx, int size) {
		if (size < 1) size = 1;
		if (size > 7) size = 7;
		return (idx & ~7) | (size - 1);
	}

	static int getSize(int idx) {
		return (idx & 7) + 1;
	}

	synchronized Font getFont(int idx) {
		idx &= 63;
		if (fonts[idx] == null) {
			Font base = (idx & FIXED) != 0 ? fixFont : propFont;
			int style = ((idx & BOLD) != 0 ? Font.BOLD : 0) | ((idx & ITALIC) != 0 ? Font.ITALIC : 0);
			// The base font's size stands for HTML size 3; the others scale with it.
			float pt = (float)base.getSize() * sizes[idx & 7] / sizes[2];
			fonts[idx] = base.deriveFont(style, pt);
		}
		return fonts[idx];
	}

	synchronized FontMetrics getFontMetrics(int idx) {
		idx &= 63;
		if (metrics[idx] == null)
			metrics[idx] = Toolkit.getDefaultToolkit().getFontMetrics(getFont(idx));
		return metrics[idx];
	}
}
