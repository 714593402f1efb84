package ice.htmlbrowser;

import java.awt.Point;

/**
 * One record of a saved frame tree: a frameset with its grid, number of children and title, or a
 * frame with its location and scroll position.
 */
class FrameHistory {

	String loc;
	String name;
	String title;
	boolean isFrameset;
	int numSubFrames;
	int[] colValues, colTypes, rowValues, rowTypes;
	Point pos;

	FrameHistory(String loc, String name, int[] colValues, int[] colTypes, int[] rowValues,
			int[] rowTypes, int numSubFrames) {
		this.loc = loc;
		this.name = name;
		this.colValues = colValues;
		this.colTypes = colTypes;
		this.rowValues = rowValues;
		this.rowTypes = rowTypes;
		this.numSubFrames = numSubFrames;
		isFrameset = true;
	}

	FrameHistory(String loc, String name, Point pos) {
		this.loc = loc;
		this.name = name;
		this.pos = pos;
	}
}
