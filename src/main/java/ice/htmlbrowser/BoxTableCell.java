package ice.htmlbrowser;
// SKELETON: to be written
class BoxTableCell implements ActiveBox {
	int minWidth, maxWidth;
	BoxTableCell() { }
	void addBox(Box b) { }
	void minMaxLayout() { }
	void layout(int w, int startWidth) { }
	java.awt.Dimension size() { return new java.awt.Dimension(); }
	void translate(int x, int y) { }
	void paint(java.awt.Graphics g) { }
	boolean isEmpty() { return true; }
	Box getBoxListHead() { return null; }
	Box getAnchorBox(String name) { return null; }
	void setSelected(boolean s) { }
	void setDragStart(boolean atStart) { }
	Box mouseClicked(int x, int y) { return null; }
	Box mouseMoved(int x, int y) { return null; }
	void mouseDragged(int x, int y) { }
	public void activeShow() { }
	public void activeHide() { }
	public void activeInterrupt() { }
}
