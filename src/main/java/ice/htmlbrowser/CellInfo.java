package ice.htmlbrowser;

import java.awt.Color;

class CellInfo {

	int col;	// col position of this cell.  rel to index from 0
	int row;	// row position.
	int colspan;	// how many columns this cell spans
	int rowspan;	// how many rows this cell spans
	/**
	 * ALIGN_MIDDLE unless changed after construction, since the constructor leaves it alone.
	 */
	int valign = BoxTable.ALIGN_MIDDLE; // vertical alignment from topmost row.
	int add_y;	// how far the content is moved down to align it vertically (>= 0)
	int set_width;	// set width.  if -1, the normal layout algorithm applies.
	int set_height;	// set height of a cell. if -1, normal layout.
	/**
	 * Not set by the constructor, so it stays null until assigned.
	 */
	Color bgColor;	// the backgound color of this cell

	BoxTableCell cell;	// the cell's content

	CellInfo(BoxTableCell cell, int col, int row, int colspan, int rowspan,
						int set_width, int set_height){

		this.col = col;
		this.row = row;
		this.rowspan = rowspan;
		this.colspan= colspan;
		this.cell = cell;
		this.set_width= set_width;
		this.set_height= set_height;
	}
}
