/*
 * Holds the state of one HTML list during layout and creates its item boxes, numbering them from a
 * running counter that advances with each box.
 */
package ice.htmlbrowser;

final class ListInfo {

	public void init() {
		type = UNORDERED;
		sub_type = UL_DISC;
		count = 1;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setSubType(int sub_type) {
		this.sub_type = sub_type;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * The box gets the current count and the counter is incremented afterwards, so after init
	 * successive calls produce items numbered 1, 2, 3.
	 */
	public BoxListItem newBoxListItem(DocContainer container, int font_idx) {
		BoxListItem box = new BoxListItem(container, font_idx, type, sub_type, count);
		count++;
		return box;
	}

	private int type = -1;
	private int sub_type;
	private int count = 1;

	public static final int UNORDERED = 0;
	public static final int ORDERED = 1;
	public static final int MENU = 2;
	public static final int DIRECTORY = 3;

	public static final int UL_DISC = 0;
	public static final int UL_CIRCLE = 1;
	public static final int UL_SQUARE=2;

	public static final int OL_NUM = 0;
	public static final int OL_A = 1;
	public static final int OL_a = 2;
	public static final int OL_I = 3;
	public static final int OL_i = 4;
}
