package ice.htmlbrowser;

/**
 * An entry of VisDocument's index: the first box at a multiple of 100 pixels and its index.
 */
class VisControlPoint {

	private Box box;
	private int idx;

	VisControlPoint(Box b, int idx) {
		this.box = b;
		this.idx = idx;
	}

	Box getBox() {
		return box;
	}

	int getBoxIndex() {
		return idx;
	}
}
