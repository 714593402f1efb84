package ice.htmlbrowser;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * One cell (or the caption) of a BoxTable: its own box list, laid out by a VisDocument of its
 * own. After a layout the boxes stand at cell coordinates; translate moves them to the cell's
 * place in the document, so a box's location is always a document position. Paint and mouse
 * calls come in cell coordinates.
 */
class BoxTableCell implements ActiveBox {

	int minWidth, maxWidth;

	private VisDocument vis;
	private Box head, tail;
	private int count;
	// Offset already applied to the boxes since the last layout.
	private int offX, offY;

	BoxTableCell() {
		vis = new VisDocument();
	}

	void addBox(Box b) {
		if (head == null) {
			head = b;
		} else {
			tail.setNext(b);
		}
		tail = b;
		count++;
	}

	/**
	 * VisDocument gives the minimum as width and the maximum as height.
	 */
	void minMaxLayout() {
		Dimension d = vis.minMaxLayout(head);
		minWidth = d.width;
		maxWidth = d.height;
	}

	/**
	 * Places the boxes at cell coordinates, so no offset is applied any more.
	 */
	void layout(int w, int startWidth) {
		vis.prepareFullLayout();
		vis.doLayout(head, count, w, startWidth);
		offX = offY = 0;
	}

	Dimension size() {
		return vis.docSize();
	}

	/**
	 * Moves every box by the difference to the offset applied so far, so it may be called any
	 * number of times. A nested table moves its own cells in its move.
	 */
	void translate(int x, int y) {
		int dx = x - offX;
		int dy = y - offY;
		for (Box b = head; b != null; b = b.getNext()) {
			Point p = b.location();
			b.move(p.x + dx, p.y + dy);
		}
		offX = x;
		offY = y;
	}

	void paint(Graphics g) {
		vis.paint(g, offX, offY);
	}

	boolean isEmpty() {
		return head == null;
	}

	Box getBoxListHead() {
		return head;
	}

	Box getAnchorBox(String name) {
		Box anchor = null;
		for (Box b = head; b != null && anchor == null; b = b.getNext()) {
			anchor = b.getAnchorBox(name);
		}
		return anchor;
	}

	void setSelected(boolean s) {
		for (Box b = head; b != null; b = b.getNext()) {
			b.setSelected(s);
		}
	}

	/**
	 * A drag entering the cell selects from its first box (atStart) or from its last.
	 */
	void setDragStart(boolean atStart) {
		if (head != null) {
			vis.setDragStart(atStart ? head : tail);
		}
	}

	Box mouseClicked(int x, int y) {
		return vis.mouseClicked(x + offX, y + offY, offY);
	}

	Box mouseMoved(int x, int y) {
		return vis.mouseMoved(x + offX, y + offY, offY);
	}

	void mouseDragged(int x, int y) {
		vis.mouseDragged(x + offX, y + offY, offY);
	}

	public void activeShow() {
		for (Box b = head; b != null; b = b.getNext()) {
			if (b instanceof ActiveBox) {
				((ActiveBox)b).activeShow();
			}
		}
	}

	public void activeHide() {
		for (Box b = head; b != null; b = b.getNext()) {
			if (b instanceof ActiveBox) {
				((ActiveBox)b).activeHide();
			}
		}
	}

	public void activeInterrupt() {
		for (Box b = head; b != null; b = b.getNext()) {
			if (b instanceof ActiveBox) {
				((ActiveBox)b).activeInterrupt();
			}
		}
	}
}
