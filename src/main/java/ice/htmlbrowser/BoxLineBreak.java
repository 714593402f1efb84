package ice.htmlbrowser;

/**
 * Ends the current line. para is 0 for a bare break or a layout marker (alignment, indent,
 * clearing), 1 for a br and 2 for a paragraph, which leaves one blank line.
 */
class BoxLineBreak extends Box {

	protected int font_idx;
	private int para;

	BoxLineBreak(DocContainer doc, int para, int font_idx) {
		super(doc);
		this.para = para;
		this.font_idx = font_idx;
		setBreakable(true);
	}

	int getPara() {
		return para;
	}

	/**
	 * A marker stands level with the top of the box after it on its line, so that line is found
	 * at its top (DocContainer.findPageBreak); a break stands on the text baseline like a word of
	 * its font.
	 */
	int getBaseLine() {
		Box next = getNext();
		return para == 0 && next != null && next.getAttrib() == 0 ? next.getBaseLine()
			: height - (para > 0 ? doc.getFontMetrics(font_idx).getDescent() : 0);
	}

	/**
	 * A br is one line of its font high, a paragraph two; a marker has no size. The one pixel of
	 * width makes a break on an empty line end that line too (VisDocument leaves line breaks out of
	 * the document width).
	 */
	void layout(int width, boolean firstOnLine) {
		this.width = para > 0 ? 1 : 0;
		height = para > 0 ? doc.getFontMetrics(font_idx).getHeight() * para : 0;
	}
}
