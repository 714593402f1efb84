package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * Base of every laid-out item of a document. Boxes form a singly linked list that VisDocument
 * places line by line; each box paints itself in its own coordinates.
 */
class Box {

	protected DocContainer doc;
	protected int width, height;
	protected int ox, oy;
	protected Color color = Color.black;
	protected Color backColor;
	protected String link, linkTargetFrame;
	protected boolean selected = false;
	private Box next;
	private int attrib;
	private boolean breakable;
	private String anchorName;

	Box(DocContainer doc) {
		this.doc = doc;
	}

	void move(int x, int y) {
		ox = x;
		oy = y;
	}

	Point location() {
		return new Point(ox, oy);
	}

	Dimension size() {
		return new Dimension(width, height);
	}

	void resize(int w, int h) {
		width = w;
		height = h;
	}

	Box getNext() {
		return next;
	}

	void setNext(Box next) {
		this.next = next;
	}

	/**
	 * A box sized by resize keeps its size.
	 */
	void layout(int width, boolean firstOnLine) {
	}

	int getBaseLine() {
		return height;
	}

	void paint(Graphics g) {
	}

	/**
	 * 0 none, 1/2/3 align left/center/right, 4/5 float left/right, 6/7/8 clear left/right/all,
	 * 9/10 indent start/end, 11 list bullet left of the indent.
	 */
	int getAttrib() {
		return attrib;
	}

	void setAttrib(int attrib) {
		this.attrib = attrib;
	}

	boolean isBreakable() {
		return breakable;
	}

	void setBreakable(boolean breakable) {
		this.breakable = breakable;
	}

	void setSelected(boolean selected) {
		this.selected = selected;
	}

	boolean isSelected() {
		return selected;
	}

	void setColor(Color color) {
		this.color = color;
	}

	void setBackColor(Color backColor) {
		this.backColor = backColor;
	}

	void setLink(String link, String target) {
		this.link = link;
		this.linkTargetFrame = target;
	}

	String getLink() {
		return link;
	}

	String getLinkTargetFrame() {
		return linkTargetFrame;
	}

	/**
	 * Post data of the link: none for a plain link.
	 */
	String getOutputString() {
		return null;
	}

	Box mouseClicked(int x, int y) {
		return link != null ? this : null;
	}

	Box mouseMoved(int x, int y) {
		return link != null ? this : null;
	}

	void setAnchorName(String name) {
		anchorName = name;
	}

	Box getAnchorBox(String name) {
		return name.equals(anchorName) ? this : null;
	}
}
