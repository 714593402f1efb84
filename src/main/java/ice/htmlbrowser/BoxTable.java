/*
 * Builds, measures, lays out and paints a table box whose cells and optional caption are each held
 * in a BoxTableCell. The parser calls addTableRow, addTableCell, addCaption and addBox in document
 * order; these record one CellInfo per cell (box, column, row, spans, requested size) in
 * cellInfos. finishTable must then be called to allocate the per-column and per-row arrays before
 * minMaxLayout or layout uses them. minMaxLayout derives column min/max widths and caches the
 * table's range, layout fixes column widths, row heights and coordinates, and move and paint use
 * those coordinates. Mouse, selection, search and anchor lookups are forwarded to cells, with drag
 * selection ordered by each cell's index in cellInfos.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Implements ActiveBox by forwarding show, hide and interrupt to each cell in list order and then
 * to the caption.
 */
class BoxTable extends Box implements ActiveBox {

    /**
     * A positive tab_width is a fixed pixel width, a negative one is a percentage of the width
     * offered to layout, and zero sizes the table from its content. cur_row starts at -1 so the
     * first addTableRow makes row 0.
     */
    BoxTable(DocContainer doc_cont, int tab_width, 
	     int border_sz, Color bg_color)
    {
	super(doc_cont);
	table_width = tab_width;
	border_size = border_sz;
	cur_row = -1;
	cur_col = 0;
	numRows = numCols = 0;
	cur_cell = null;
	cur_bgColor = null;
	cellInfos = new Vector();
	tableMinMax = null;
	caption = null;
	capY = capHeight = 0;
	bgColor = bg_color;
    }

    void setRowAlign(int align) {
	row_align = align;
    }

    /**
     * Clearing cur_cell means a box added before the next addTableCell opens a new 1x1 cell in
     * this row. Each row restarts with middle vertical alignment and the table background as its
     * default cell colour.
     */
    void addTableRow() {
	cur_row++;
	cur_col = 0;
	cur_cell = null;
	cur_bgColor = null;

	row_align  = 1;
	row_valign = ALIGN_MIDDLE;
	rowBgColor = bgColor;
    }

    int getRowAlign() {
	return row_align;
    }

    void setRowVAlign(int align) {
	row_valign = align;
    }

    void setRowBgColor(Color bg_color) {
	rowBgColor = bg_color;
    }

    /**
     * Targets the most recently appended entry in cellInfos, and does nothing until some cell or
     * caption has been started.
     */
    void setCellVAlign(int align) {
	if (cur_cell != null) {
	    int index = cellInfos.size() - 1;
	    CellInfo cell = (CellInfo)cellInfos.elementAt(index);
	    cell.valign = align;
	}
    }

    /**
     * Also remembers the colour in cur_bgColor so that addBox paints every later box of this cell
     * with it.
     */
    void setCellBgColor(Color bg_color) {
	if (cur_cell != null) {
	    int index = cellInfos.size() - 1;
	    CellInfo cell = (CellInfo)cellInfos.elementAt(index);
	    cell.bgColor = bg_color;
	    cur_bgColor = bg_color;
	}
    }

    void setCellSpacing(int spacing)  {
	cell_spacing = spacing;
    }

    void setCellPadding(int padding) {
	cell_padding = padding;
    }

    /**
     * If no row was opened yet, the cell goes into row 0.
     */
    void addTableCell(int colspan, int rowspan, int cell_width, int cell_height)
    {
	if (cur_row < 0) {
	    cur_row = 0;
	}

	// Check for col overlap
	int size = cellInfos.size();
	// Moves cur_col right past cells from earlier rows whose rowspan still covers this row.
	// Example: row 0 holds a cell at column 0 with rowspan 2; the first cell of row 1 starts with
	// cur_col 0, the test matches, and cur_col becomes 1. prev_col keeps each jump strictly
	// rightward, and i is reset so the scan repeats after each jump.
	int prev_col = -1;
	for (int i = 0; i < size; i++) {
	    CellInfo cell = (CellInfo)cellInfos.elementAt(i);
	    if (cell.row < cur_row && cell.row + cell.rowspan > cur_row) {
		if (cell.col >= cur_col && cur_col + colspan > cell.col &&
		    prev_col < cell.col) {
		    cur_col = cell.col + cell.colspan;
		    prev_col = cell.col;
		    i = 0;
		}
	    }
	}

	// The new cell inherits the row's vertical alignment and background through the two setters,
	// which act on the entry just appended.
	cur_cell = new BoxTableCell();
	CellInfo cellInfo = new CellInfo(cur_cell, cur_col, cur_row,
					 colspan, rowspan, 
					 cell_width, cell_height);
	cellInfos.addElement(cellInfo);
	setCellVAlign(row_valign);
	if (rowBgColor != null) {
	    setCellBgColor(rowBgColor);
	}
	// numCols grows only from the starting column, so a cell spanning past the last starting
	// column is clipped later. Example: a lone cell with colspan 3 gives numCols 1.
	numRows = cur_row + 1;
	if (cur_col + 1 > numCols) {
	    numCols = cur_col + 1;
	}
	// The next cell of this row starts right after the columns this one spans.
	cur_col += colspan;
    }

    /**
     * The caption is kept apart from cellInfos. Pointing cur_cell at it routes later addBox calls
     * into the caption. Clearing cur_bgColor stops the previous cell's colour from being applied
     * to caption boxes.
     */
    void addCaption(int align) {
	capVAlign = align;
	cur_bgColor = null;
	cur_cell = new BoxTableCell();
	caption = new CellInfo(cur_cell, 0, 0, 1, 1, -1, -1);
    }

    
    /**
     * Array sizes are fixed from numRows and numCols at this moment, so this must run after the
     * last cell is added and before minMaxLayout or layout.
     */
    void finishTable() {
	colWidth   = new int[numCols];
	rowHeight  = new int[numRows];
	colCoord   = new int[numCols];
	rowCoord   = new int[numRows];
	colMinWidth = new int[numCols];
	colMaxWidth = new int[numCols];
    }


    /**
     * A box arriving with no open cell creates an implicit 1x1 cell.
     */
    void addBox(Box box) {
	if (cur_cell == null) {
	    addTableCell(1, 1, 0, 0);
	}

	cur_cell.addBox(box);
	if (cur_bgColor != null) {
	    box.setBackColor(cur_bgColor);
	}
    }
    

    /**
     * The returned Dimension holds the table's minimum width in width and its maximum in height.
     * It is cached, so later changes to cells are not reflected. Single-column cells are measured
     * first, so spanning cells can spread their needs over column widths already known.
     */
    Dimension minMaxLayout()
    {
	if (tableMinMax != null) {
	    return tableMinMax;
	}

	int size = cellInfos.size();

	// First calculate all cells with colspan == 1
	for (int i = 0; i < size; i++) {
	    CellInfo cell = (CellInfo)cellInfos.elementAt(i);
	    int colspan = cell.colspan;
	    // Spans reaching past numCols are clipped to the existing columns.
	    if (cell.col + colspan > numCols) {
		colspan = numCols - cell.col;
	    }
	    if (colspan <= 1) {
		cell.cell.minMaxLayout();

		int cell_min = cell.cell.minWidth;
		int cell_max = cell.cell.maxWidth;

		// Table cell with set width
		if(cell.set_width > 0) {
		    // Requested width is large enough, so use that
		    if(cell.set_width >= cell_min) {
			// A requested width replaces the content maximum but never drops below the content
			// minimum.
			cell_max = cell.set_width;
		    } else {
			// We got here so requested width is too small,
			// so use minimum width for cell
			cell_max = cell_min;
		    }
		}

		// A column's min and max are the largest over its single-column cells.
		if (colMinWidth[cell.col] < cell_min) {
		    colMinWidth[cell.col] = cell_min;
		}
		if (colMaxWidth[cell.col] < cell_max) {
		    colMaxWidth[cell.col] = cell_max;
		}
	    }
	}

	// Then calculate all cells with colspan > 1
	for (int i = 0; i < size; i++) {
	    CellInfo cell = (CellInfo)cellInfos.elementAt(i);
	    int colspan = cell.colspan;
	    if (cell.col + colspan > numCols) {
		colspan = numCols - cell.col;
	    }
	    if (colspan > 1) {
		cell.cell.minMaxLayout();

		int cell_min = cell.cell.minWidth;
		int cell_max = cell.cell.maxWidth;

		// Table cell with set width
		if(cell.set_width > 0) {
		    // Requested width is large enough, so use that
		    if(cell.set_width >= cell_min) {
			cell_max = cell.set_width;
		    } else {
			// We got here so requested width is too small,
			// so use minimum width for cell
			cell_max = cell_min;
		    }
		}

		// Totals of the columns this cell spans, compared against what the cell needs.
		int min = 0, max = 0;
		for (int j = 0; j < colspan; j++) {
		    min += colMinWidth[cell.col + j];
		    max += colMaxWidth[cell.col + j];
		}
		// Raises the spanned minimums. Example: columns min 10 and 20, max 30 and 20, cell_min 40.
		// Then min 30, max 50, new_min 10, diff 20. Column 0 has slack 20 and gains 20*10/20 = 10,
		// becoming 20. diff and new_min both reach 0, so column 1 stays at 20, and the total is
		// 40. Subtracting as it goes lets rounding leftovers fall to later columns.
		if (min < cell_min) {
		    // Spanned cols already have a minimum width
		    if (min > 0) {
			if (max >= cell_min) {
			    int new_min = cell_min - min;
			    int diff = max - min;
			    for (int j = 0; j < colspan; j++) {
				int c_min = colMinWidth[cell.col + j];
				int c_max = colMaxWidth[cell.col + j];
				if (diff > 0) {
				    int diff2 = c_max - c_min;
				    colMinWidth[cell.col + j] += 
					diff2 * new_min/diff;
				}
				diff -= c_max - c_min;
				new_min -= colMinWidth[cell.col + j] - c_min;
			    }
			} else {
			    // When even the maxima are too small, each minimum becomes its max scaled by
			    // cell_min/max. Example: maxima 30 and 20, cell_min 100, giving 60 and 40.
			    for (int j = 0; j < colspan; j++) {
				colMinWidth[cell.col + j] = 
				    colMaxWidth[cell.col + j] * cell_min/max;
			    }
			}
		    } else {
			// With no known widths the need is split evenly. Integer division drops the remainder:
			// cell_min 10 over 3 columns gives 3 each.
			int w = cell_min/colspan;
			for (int j = 0; j < colspan; j++) {
			    colMinWidth[cell.col + j] = w;
			}
		    }
		}
		// Maxima grow in proportion to their share. Example: maxima 30 and 10, cell_max 80, so 40
		// extra: 30+40*30/40 = 60 and 10+40*10/40 = 20.
		if (max < cell_max) {
		    if (max > 0) {
			for (int j = 0; j < colspan; j++) {
			    colMaxWidth[cell.col + j] += 
				(cell_max - max) * 
				    colMaxWidth[cell.col + j] / max;
			}
		    } else {
			int w = cell_max/colspan;
			for (int j = 0; j < colspan; j++) {
			    colMaxWidth[cell.col + j] = w;
			}
		    }
		}
	    }
	}

	// Minimum size of table
	int min = 2*border_size + 
	    cell_spacing * (numCols+1) + 2 *cell_padding * numCols +
	    (border_size > 0 ? numCols - 1 : 0);
	// Maximum size of table
	int max = min;
	// Both totals start from the fixed overhead: two borders, spacing before each column and after
	// the last, padding on both sides of each column, and one divider pixel per inner column when
	// bordered. Example: border 1, spacing 3, padding 1, 2 columns gives 2+9+4+1 = 16.
	for (int i = 0; i < numCols; i++) {
	    min += colMinWidth[i];
	    max += colMaxWidth[i];
	}

	// Only a positive fixed width that fits the minimum reshapes the columns. Percentage widths,
	// and fixed widths below the minimum, keep the natural range.
	if (table_width > 0 && min <= table_width) {
	    // Scales column maxima to the content width left after overhead. Example: content maxima
	    // 60 and 40 and content width 200 give 60*200/100 = 120, then 40*80/40 = 80. The remaining
	    // totals absorb rounding.
	    if (table_width >= max) {
		// Set width covers the maximum: scale the max widths
		int overhead = 2*border_size +
		    cell_spacing * (numCols+1) + 2 * cell_padding * numCols +
		    (border_size > 0 ? numCols - 1 : 0);
		int new_table_width = table_width - overhead;
		int new_max = max - overhead;
		for (int i = 0; i < numCols; i++) {
		    int c_max = colMaxWidth[i];
		    if (new_max > 0) {
			colMaxWidth[i] = colMaxWidth[i] * new_table_width
			    / new_max;
			colMinWidth[i] = colMaxWidth[i];
		    }
		    new_table_width -= colMaxWidth[i];
		    new_max -= c_max;
		}
	    } else {
		// Set width lies between min and max: distribute the extra
		int new_min = table_width - min;
		// Spreads table_width minus min over the columns in proportion to each column's slack (max
		// minus min), then pins each max to its new min.
		int new_max = max - min;
		for (int i = 0; i < numCols; i++) {
		    int c_min = colMinWidth[i];
		    int c_max = colMaxWidth[i];
		    if (new_max > 0) {
			colMinWidth[i] += new_min * (c_max - c_min)/new_max;
			colMaxWidth[i] = colMinWidth[i];
		    }
		    new_max -= c_max - c_min;
		    new_min -= colMaxWidth[i] - c_min;
		}
	    }

	    // A fixed table now reports its set width as both minimum and maximum.
	    min = max = table_width;
	}	    

	tableMinMax = new Dimension(min, max);
	return tableMinMax;
    }

    /**
     * With cur_line_empty true the method returns without laying anything out. The arrays are
     * zeroed first because row heights are accumulated with += below.
     */
    void layout(int width, boolean cur_line_empty) {

	if (cur_line_empty) {
	    return;
	}

	if (tableMinMax == null) {
	    minMaxLayout();
	}

	int i;
	for (i = 0; i < numCols; i++) {
	    colWidth[i] = 0;
	    colCoord[i] = 0;
	}
	for (i = 0; i < numRows; i++) {
	    rowHeight[i] = 0;
	    rowCoord[i] = 0;
	}

	// Percent case: width 800 with table_width -50 gives 400. A positive fixed width overrides the
	// offered width.
	if (table_width < 0) {
	    width = -width * table_width/100;
	} else if (table_width > 0) {
	    width = table_width;
	}


	// Calculate all cols
	if (width >= tableMinMax.height) {
	    // Content-sized tables, and widths exactly at the maximum, use the maxima directly. A
	    // percentage width above the maximum scales the maxima up to fill the content width.
	    if (table_width == 0 || width == tableMinMax.height) {
		for (i = 0; i < numCols; i++) {
		    colWidth[i] = colMaxWidth[i];
		}
	    } else {
		int new_width = width - 
		    (2 * border_size 
		     + cell_spacing * (numCols+1)
		     + 2 * cell_padding * numCols
		     + (border_size > 0 ? numCols - 1 : 0));
		int max = tableMinMax.height -
		    (2 * border_size 
		     + cell_spacing * (numCols+1)
		     + 2 * cell_padding * numCols
		     + (border_size > 0 ? numCols - 1 : 0));
		for (i = 0; i < numCols; i++) {
		    if (max <= 0) {
			colWidth[i] = colMaxWidth[i];
		    } else {
			colWidth[i] = colMaxWidth[i] * new_width/max;
		    }
		    new_width -= colWidth[i];
		    max -= colMaxWidth[i];
		}
	    }
	} else if (width <= tableMinMax.width) {
	    // Narrower than the minimum: columns take their minimum and the table may overflow width.
	    for (i = 0; i < numCols; i++) {
		colWidth[i] = colMinWidth[i];
	    }
	} else {
	    // Between the limits, columns grow in proportion to slack. Example: table min 100, max
	    // 200, width 150, so 50 extra over 100 slack. A column with min 20 and max 80 gets
	    // 20+50*60/100 = 50.
	    int new_width = width - tableMinMax.width;
	    int max = tableMinMax.height - tableMinMax.width;
	    for (i = 0; i < numCols; i++) {
		int c_min = colMinWidth[i];
		int c_max = colMaxWidth[i];
		if (max > 0) {
		    colWidth[i] = c_min + 
			new_width * (c_max - c_min)/max;
		} else {
		    colWidth[i] = colMinWidth[i];
		}
		max -= c_max - c_min;
		new_width -= colWidth[i] - c_min;
	    }
	}

	// Propagate width to cells and layout
	int size = cellInfos.size();
	// Each cell is laid out at the total width of the columns it spans.
	for (i = 0; i < size; i++) {
	    CellInfo cell = (CellInfo)cellInfos.elementAt(i);
	    int w = 0;
	    int colspan = cell.colspan;
	    if (cell.col + colspan > numCols) {
		colspan = numCols - cell.col;
	    }
	    for (int j = 0; j < colspan; j++) {
		w += colWidth[cell.col + j];
	    }
	    cell.cell.layout(w, w);
	}

	// Calculate row heights
	for (i = 0; i < size; i++) {
	    // Row heights come first from single-row cells, using the larger of the laid-out height
	    // and the requested height.
	    CellInfo cell = (CellInfo)cellInfos.elementAt(i);

	    int rowspan = cell.rowspan;
	    if (cell.row + rowspan > numRows) {
		rowspan = numRows - cell.row;
	    }
	    if (rowspan <= 1) {
		int cell_height = cell.cell.size().height;

		// Table cell with set height
		if (cell.set_height > cell_height)
		    cell_height = cell.set_height;

		if (cell_height > rowHeight[cell.row]) {
		    rowHeight[cell.row] = cell_height;
		}
	    }
	}

	// Spanning cells stretch their rows in proportion, or evenly if the rows are still empty.
	// Example: rows 10 and 30 with cell height 80 become 10+40*10/40 = 20 and 30+40*30/40 = 60.
	for (i = 0; i < size; i++) {
	    CellInfo cell = (CellInfo)cellInfos.elementAt(i);
	    int rowspan = cell.rowspan;
	    if (cell.row + rowspan > numRows) {
		rowspan = numRows - cell.row;
	    }
	    if (rowspan > 1) {
		int cell_height = cell.cell.size().height;

		// Table cell with set height
		if (cell.set_height > cell_height)
		    cell_height = cell.set_height;

		int h  = 0;

		for (int j = 0; j < rowspan; j++) {
		    h += rowHeight[cell.row + j];
		}
		if (h < cell_height) {
		    if (h > 0) {
			for (int j = 0; j < rowspan; j++) {
			    rowHeight[cell.row + j] += 
				(cell_height - h) * rowHeight[cell.row + j] / h;
			}
		    } else {
			int sz = cell_height/rowspan;
			for (int j = 0; j < rowspan; j++) {
			    rowHeight[cell.row + j] += sz;
			}
		    }
		}
	    }
	}
		
	// Calculate coords - columns
	int x = border_size + cell_spacing;
	// From here colWidth includes spacing, both paddings and the divider pixel. Example: border 1,
	// spacing 3, padding 1, content 50 gives colCoord 4 and width 56, so the next column starts at
	// 60.
	for (i = 0; i < numCols; i++) {
	    colCoord[i] = x;
	    colWidth[i] += cell_spacing + 2*cell_padding + 
		(border_size > 0 ? 1 : 0);
	    x += colWidth[i];
	}
	// The divider pixel after the last column is taken back and the right border is added: 60+1-1
	// = 60 for the example.
	int w = x + border_size - (border_size > 0 ? 1 : 0);

	// Caption
	capHeight = 0;
	// The caption spans the table width less padding. Its height carries spacing and padding like
	// a row.
	if (caption != null) {
	    caption.cell.layout(w - 2*cell_padding, w - 2*cell_padding);
	    capHeight = caption.cell.size().height + cell_spacing + 2*cell_padding;
	}
	
	// Calculate coords - rows
	int y = border_size + cell_spacing;
	// A top caption pushes rows down by capHeight and sits at 0. Otherwise it goes below the last
	// row. With no caption capHeight is 0, so either branch leaves the rows in place.
	if (capVAlign == ALIGN_TOP) {
	    capY = 0;
	    y += capHeight;
	}
	for (i = 0; i < numRows; i++) {
	    rowCoord[i] = y;
	    rowHeight[i] += cell_spacing + 2*cell_padding + 
		(border_size > 0 ? 1 : 0);
	    y += rowHeight[i];
	}
	int h = y + border_size - (border_size > 0 ? 1 : 0);

	// Caption
	if (capVAlign != ALIGN_TOP) {
	    capY = h;
	    h += capHeight;
	}

	resize(w, h);

	// Calculate vertical align
	for (i = 0; i < size; i++) {
	    // Each row height includes one row's overhead, so it is removed once to get the content
	    // height. Example: row 40 with spacing 3, padding 1 and a border leaves 34. A 20-high
	    // middle-aligned cell gets add_y 7.
	    CellInfo cell = (CellInfo)cellInfos.elementAt(i);
	    int height = -cell_spacing - 2 * cell_padding - 
		(border_size > 0 ? 1 : 0);
	    for (int j = 0; j < cell.rowspan && cell.row + j < numRows; j++) {
		height += rowHeight[cell.row + j];
	    }

	    int cell_height = cell.cell.size().height;
	    if (cell.valign == ALIGN_MIDDLE) {
		cell.add_y = (height - cell_height)/2;
	    } else if (cell.valign == ALIGN_BOTTOM) {
		cell.add_y = height - cell_height;
	    } else {
		cell.add_y = 0;
	    }
	}
    }


    /**
     * Passes each cell's translate the table position plus its column and row offset, padding and
     * vertical-align offset, and gives the caption its capY position.
     */
    void move(int x, int y) {
	super.move(x, y);

	int size = cellInfos.size();
	for (int i = 0; i < size; i++) {
	    CellInfo cell = (CellInfo)cellInfos.elementAt(i);
	    int add_x = colCoord[cell.col] + x + cell_padding;
	    int add_y = rowCoord[cell.row] + y + cell_padding;
	    cell.cell.translate(add_x, add_y + cell.add_y);
	}

	if (caption != null) {
	    caption.cell.translate(x + cell_padding, y + cell_padding + capY);
	}
    }

    /**
     * Cell positions are relative to the table origin because cells are painted through a
     * translated Graphics.
     */
    void paint(Graphics g) {

	Rectangle clip = g.getClipBounds();
	int size = cellInfos.size();

	g.setColor(color);

	// Draws border_size nested raised rectangles around the rows only, starting below a top
	// caption.
	if (capVAlign == ALIGN_TOP) {
	    for (int j = 0; j < border_size; j++) {
		g.draw3DRect(j, capHeight + j, 
			     width - j*2 - 1, 
			     height - capHeight - j*2 - 1, true);
	    }
	} else {
	    for (int j = 0; j < border_size; j++) {
		g.draw3DRect(j, j, width - j*2 - 1, 
			     height - capHeight - j*2 - 1, true);
	    }
	}

	// Paint cells border
	for (int i = 0; i < size; i++) {
	    // Empty cells get no background, border or paint at all.
	    CellInfo cell = (CellInfo)cellInfos.elementAt(i);
	    if (cell.cell.isEmpty()) {
		continue;
	    }
	    int cell_x = colCoord[cell.col];
	    int cell_y = rowCoord[cell.row];
	    // Summed widths minus spacing and the divider pixel cover the padded content area.
	    int cell_width = -cell_spacing - (border_size > 0 ? 1 : 0);
	    int cell_height = -cell_spacing - (border_size > 0 ? 1 : 0);
	    for (int j = 0; j < cell.colspan && cell.col + j < numCols; j++) {
		cell_width += colWidth[cell.col + j];
	    }
	    for (int j = 0; j < cell.rowspan && cell.row + j < numRows; j++) {
		cell_height += rowHeight[cell.row + j];
	    }

	    // Cells lying wholly outside the clip rectangle are not painted.
	    if (!(clip.x > cell_x + cell_width ||
		  clip.y > cell_y + cell_height ||
		  cell_x > clip.x + clip.width ||
		  cell_y > clip.y + clip.height)) 
	    {
		if (cell.bgColor != null) {
		    g.setColor(cell.bgColor);
		    g.fillRect(cell_x, cell_y, cell_width, cell_height);
		}
		g.setColor(color);
		if (border_size > 0) {
		    // A sunken frame one pixel outside the padded area.
		    g.draw3DRect(cell_x - 1, cell_y - 1, 
				 cell_width + 1, cell_height + 1, false);
		}

		// Paint cell
		int x = cell_x + cell_padding;
		int y = cell_y + cell_padding;
		// The cell paints in its own coordinates, and the translation is undone afterwards so the
		// next cell starts from the table origin.
		g.translate(x, y + cell.add_y);
		cell.cell.paint(g);
		g.translate(-x, -y - cell.add_y);
	    }
	}

	// The caption is clip-tested against its own size and painted at its padding offset.
	if (caption != null) {
	    int x = 0;
	    int y = capY;
	    int w = caption.cell.size().width;
	    int h = caption.cell.size().height;
	    if (!(clip.x > x + w || clip.y > y + h || x > clip.x + clip.width ||
		  y > clip.y + clip.height))
	    {
		// Paint caption
		x += cell_padding;
		y += cell_padding;
		g.translate(x, y + caption.add_y);
		caption.cell.paint(g);
		g.translate(-x, -y - caption.add_y);
	    }
	}
    }

    /**
     * Click and move return whatever box the hit cell reports. Drag returns nothing.
     */
    Box mouseClicked(int x, int y) { return mouseEvent(x, y, 0); }
    Box mouseMoved(int x, int y)   { return mouseEvent(x, y, 1); }
    void mouseDragged(int x, int y)  { mouseEvent(x, y, 2); }


    // event: 0 = click, 1 = move, 2 = drag
    private Box mouseEvent(int x, int y, int event) {

	int size = cellInfos.size();

	// Any click or move clears the drag anchor, so the next drag starts a new selection at the
	// cell under the pointer.
	if(event !=2) {
            startDragCell = -1;
        }

	// Find the cell under the mouse; index size stands for the caption
	for (int i = 0; i <= size; i++) {
	    CellInfo cell;
	    int ax;
	    int ay;
	    if (i < size) {
		cell = (CellInfo)cellInfos.elementAt(i);
		ax = colCoord[cell.col] + cell_padding;
		ay = rowCoord[cell.row] + cell_padding + cell.add_y;
	    } else if (caption != null) {
		cell = caption;
		ax = cell_padding;
		ay = capY + cell_padding;
	    } else {
		return null;
	    }
	    int w = cell.cell.size().width;
	    int h = cell.cell.size().height;
	    // Hits test only the cell's laid-out content box. Padding and the vertical-align gap
	    // belong to no cell, so a point there returns null.
	    if (x >= ax && x < ax + w && y >= ay && y < ay + h) {
                // If mouse in this cell
		if (event == 0) {
		    return cell.cell.mouseClicked(x - ax, y - ay);
		} else if (event == 1) {
			return cell.cell.mouseMoved(x - ax, y - ay);
                }
                else if(event == 2) // dragging
                {   
                    // Dragging over the caption is ignored and does not update prevDragCell.
                    if(i == (size)) // mouse on caption, do nothing.
                    { return null; }
                    
                    // The first drag event after a reset anchors the selection at this cell.
                    if(startDragCell < 0) // this is the mouse down cell, use this.
                    {
                        prevDragCell = i;
                        startDragCell = i;
                        cell.cell.mouseDragged(x-ax, y-ay);
                        return null;
                    }
                    else
                    {
                        if(prevDragCell == i) // not dragging out of this cell
                        {
                            cell.cell.mouseDragged(x-ax, y-ay);
                            return null;
                        }
                        else
                        {
                            // The pointer entered a different cell. The selection runs over
                            // cellInfos indices, which follow document order rather than geometry,
                            // so "down" means a higher index.
                            CellInfo pcell = (CellInfo)cellInfos.elementAt(prevDragCell);
                            if(    (startDragCell < i &&  startDragCell <= prevDragCell)  
                                 ||(startDragCell <= i && startDragCell < prevDragCell)){ // down
                                // Moving further from the anchor: leaving the anchor drags it to
                                // its bottom-right corner so its own selection reaches its end.
                                // Cells passed over become fully selected, and the new cell
                                // continues the drag at the pointer.
                                if(prevDragCell < i) // continue down
                                {
                                    // remove prev cell startDrag;
                                    if(prevDragCell == startDragCell)
                                    {
                                        pcell.cell.mouseDragged(pcell.cell.size().width-1, pcell.cell.size().height-1);
                                        prevDragCell++;
                                    }
                                    for(int j=prevDragCell; j<i; j++)
                                    {
                                        CellInfo tcell = (CellInfo)cellInfos.elementAt(j);
                                        tcell.cell.setSelected(true);
                                    }
                                    cell.cell.setDragStart(true);
                                    cell.cell.mouseDragged(x-ax, y-ay);
                                }
                                else if(startDragCell == i) // came to start. up again. no selection
                                {    pcell.cell.setSelected(false);
                                    // Back at the anchor: the previous cell and those between are
                                    // deselected, leaving only the anchor's own drag.
                                    for(int j=i+1; j<prevDragCell; j++)
                                    {
                                        CellInfo tcell = (CellInfo)cellInfos.elementAt(j);
                                        tcell.cell.setSelected(false);
                                    }
                                    cell.cell.mouseDragged(x-ax, y-ay);
                                }
                                else if(startDragCell < i) // collapse survive start.
                                {
                                    // Retreating but still past the anchor: cells from the new one
                                    // up to the previous one are deselected, and the new cell
                                    // becomes the drag end.
                                    pcell.cell.setSelected(false);
                                    for(int j=i; j<prevDragCell; j++)
                                    {
                                        CellInfo tcell = (CellInfo)cellInfos.elementAt(j);
                                        tcell.cell.setSelected(false);
                                    }
                                    cell.cell.setDragStart(true);
                                    cell.cell.mouseDragged(x-ax, y-ay);
                                }
                            }
                                   
                            else if((    (startDragCell > i &&  startDragCell >= prevDragCell)  
                                 ||(startDragCell >= i && startDragCell > prevDragCell))){ // up
                                // Mirror of the downward case. Leaving the anchor drags it to
                                // (0,0) so it selects toward its start, and setDragStart(false)
                                // marks the upward direction.
                                if(prevDragCell > i)
                                {
                                    if(prevDragCell == startDragCell)
                                    {
                                        pcell.cell.mouseDragged(0,0);
                                        prevDragCell --;
                                    }
                                    for(int j=prevDragCell; j>i; j--)
                                    {
                                        CellInfo tcell = (CellInfo)cellInfos.elementAt(j);
                                        tcell.cell.setSelected(true);
                                    }
                                    cell.cell.setDragStart(false);
                                    cell.cell.mouseDragged(x-ax, y-ay);
                                }
                                else if(startDragCell == i) // came to start. up again. no selection
                                {    
                                    // Returning to the anchor from above: cells from the previous
                                    // one up to the anchor are deselected.
                                    for(int j=prevDragCell; j<i; j++)
                                    {
                                        CellInfo tcell = (CellInfo)cellInfos.elementAt(j);
                                        tcell.cell.setSelected(false);
                                    }
                                    cell.cell.mouseDragged(x-ax, y-ay);
                                }
                                else if(startDragCell > i) // down survive start.
                                {
                                    // Retreating toward the anchor from above: cells up to the new
                                    // one are deselected and it becomes the drag end.
                                    for(int j=prevDragCell; j<i; j++)
                                    {
                                        CellInfo tcell = (CellInfo)cellInfos.elementAt(j);
                                        tcell.cell.setSelected(false);
                                    }
                                    cell.cell.setDragStart(false);
                                    cell.cell.mouseDragged(x-ax, y-ay);
                                }
                            }

                            else if(    (startDragCell > prevDragCell &&  startDragCell < i)  
                                 ||(startDragCell < prevDragCell && startDragCell > i)){ // 
                                // The pointer jumped across the anchor in one move: the old side
                                // is deselected, the anchor is re-dragged toward the new side, and
                                // the cells between are selected.
                                if((prevDragCell < startDragCell &&  startDragCell < i ) )
                                {   // remove start and up to prevDragCell
                                    for(int j=prevDragCell; j<startDragCell; j++){
                                        CellInfo tcell = (CellInfo)cellInfos.elementAt(j);
                                        tcell.cell.setSelected(false);
                                    }
                                    CellInfo scell = (CellInfo)cellInfos.elementAt(startDragCell);
                                    scell.cell.mouseDragged(scell.cell.size().width -1, scell.cell.size().height -1);
                                    for(int j=startDragCell+1; j<i; j++){
                                        CellInfo tcell = (CellInfo)cellInfos.elementAt(j);
                                        tcell.cell.setSelected(true);
                                    }
                                    cell.cell.setDragStart(true);
                                    cell.cell.mouseDragged(x-ax, y-ay);
                                    
                                }		
                                else if(prevDragCell > startDragCell &&  startDragCell > i )
                                {
                                    for(int j=prevDragCell; j>startDragCell; j--){
                                        CellInfo tcell = (CellInfo)cellInfos.elementAt(j);
                                        tcell.cell.setSelected(false);
                                    }
                                    
                                    CellInfo scell = (CellInfo)cellInfos.elementAt(startDragCell);
                                    scell.cell.mouseDragged(0, 0);
                                    for(int j=i+1; j<startDragCell; j++){
                                        CellInfo tcell = (CellInfo)cellInfos.elementAt(j);
                                        tcell.cell.setSelected(true);
                                    }
                                    cell.cell.setDragStart(false);
                                    cell.cell.mouseDragged(x-ax, y-ay);
                                }
                            }
                        }
                   }
                    // Remembered so the next move can tell which cells were crossed.
                    prevDragCell = i;
                }
		return null;
	    }
	}

	return null;
    }
    
    /**
     * Fakes a drag to the bottom-right of the last cell or the top-left of the first, extending
     * the current drag selection to that end. elementAt throws on a table without cells.
     */
    void selectTo(boolean atEnd) {
        CellInfo cell;
        int ax;
        int ay;
        if(atEnd) {
            cell = (CellInfo)cellInfos.elementAt(cellInfos.size() - 1);
        }
        else {
            cell = (CellInfo)cellInfos.elementAt(0);
        }
        ax = colCoord[cell.col] + cell_padding;
        ay = rowCoord[cell.row] + cell_padding + cell.add_y;
        int w = cell.cell.size().width;
        int h = cell.cell.size().height;
        if(atEnd)
            mouseEvent(ax+w-1, ay+h-1, 2);
        else
            mouseEvent(ax, ay, 2);
    }

    /**
     * Besides selecting every cell, mouseMoved(-1,-1) is sent to each cell but not to the caption,
     * and the drag anchor is cleared.
     */
    void setSelected(boolean select)
    {
        super.setSelected(select);
        int size = cellInfos.size();
        int i = 0;
        for(i=0; i<size; i++){
            CellInfo cell = (CellInfo)cellInfos.elementAt(i);
            cell.cell.setSelected(select);
            cell.cell.mouseMoved(-1, -1);
        }
        if(caption != null) {
            caption.cell.setSelected(select);
        }
        startDragCell = -1;
    }
   
    // ActiveBox
    public void activeShow() {
	// Forwards to every cell and then the caption; activeHide and activeInterrupt below follow the
	// same order.
	int size = cellInfos.size();
	// Show cells
	for (int i = 0; i < size; i++) {
	    CellInfo cell = (CellInfo)cellInfos.elementAt(i);
	    cell.cell.activeShow();
	}
 	if (caption != null) {
 	    caption.cell.activeShow();
	}
    }

    public void activeHide() {
	int size = cellInfos.size();
	// Hide cells
	for (int i = 0; i < size; i++) {
	    CellInfo cell = (CellInfo)cellInfos.elementAt(i);
	    cell.cell.activeHide();
	}
 	if (caption != null) {
 	    caption.cell.activeHide();
	}
    }

    public void activeInterrupt() {
	int size = cellInfos.size();
	// Interrupt cells
	for (int i = 0; i < size; i++) {
	    CellInfo cell = (CellInfo)cellInfos.elementAt(i);
	    cell.cell.activeInterrupt();
	}
 	if (caption != null) {
 	    caption.cell.activeInterrupt();
	}
    }

    String getSelectedText()
    {
        // One line per cell, then the caption last even when it is shown on top. Results of one
        // character or less are dropped.
        StringBuffer sb = new StringBuffer();
        int size = cellInfos.size();
        for(int i=0; i<size; i++){
            CellInfo cell = (CellInfo)cellInfos.elementAt(i);
            Box b = cell.cell.getBoxListHead();
            String cellText = DocContainer.doGetSelectedText(b);
            if(cellText.length() > 1){
                sb.append(cellText+"\n");
            }
        }
        if(caption != null) {
            Box b = caption.cell.getBoxListHead();
            String cellText = DocContainer.doGetSelectedText(b);
            if(cellText.length() > 1){
                sb.append(cellText+"\n");
            }
        }
        return sb.toString();
    }

    void setColor(Color col)
    {
	// White is darkened twice and black becomes white; other colours pass unchanged. paint uses
	// the result for the borders.
	if( col.equals(Color.white) ) col = col.darker().darker();
	if( col.equals(Color.black) ) col = Color.white;
	super.setColor(col);
    }

    Box getAnchorBox(String name)
    {
        // The table's own lookup wins, then cells in list order, then the caption. The first match
        // is returned.
        Box box = super.getAnchorBox(name);
        if(box != null)
        {
            return box;
        }
        int size = cellInfos.size();
        int i = 0;
        for(i=0; i<size && box == null; i++)
        {
            CellInfo cell = (CellInfo)cellInfos.elementAt(i);
            box = cell.cell.getAnchorBox(name);
        }
        if(box == null && caption != null ){
            box = caption.cell.getAnchorBox(name);
        }
        return box;
    }

    Point getSearchPosition() {
        return searchPosition;
    }

    boolean search(String[] keywords, boolean anyKeyword)
    {
        // Incremental search: resumes after the previous hit inside cell prevSearchCell and moves
        // to later cells once it is exhausted. After a miss prevSearchBox is null, so the next
        // call starts again from cell 0. The caption is not searched.
        Box nb = null;
        if( prevSearchBox != null ) {
            Box pb = prevSearchBox;
            // Starting after a word hit keeps the same word from being found again.
            if(pb instanceof BoxWord) {
                pb = pb.getNext();
            }
            if(anyKeyword) {
                nb = DocContainer.doKeywordsSearch(pb, keywords);
            }
            else {
                nb = DocContainer.doSearch(pb, keywords);
            }
            if (nb == null) {
                prevSearchCell++;
                prevSearchBox = null;
            }
        } else {
            prevSearchCell = 0;
        }
        if (nb == null) {
            int size = cellInfos.size();
            for(int i=prevSearchCell; i<size; i++) {
                CellInfo cell = (CellInfo)cellInfos.elementAt(i);
                if(anyKeyword) {
                    nb = DocContainer.doKeywordsSearch(
			cell.cell.getBoxListHead(), keywords);
                }
                else {
                    nb = DocContainer.doSearch(
			cell.cell.getBoxListHead(), keywords);
                }
                if(nb != null) {
                    prevSearchCell = i;
                    break;
                }
            }
        }
        if(nb != null) {
            prevSearchBox = nb;
            // A word hit reports its own location. A hit inside a nested table reports that
            // table's position. Other boxes leave searchPosition unchanged.
            if(nb instanceof BoxWord) {
                searchPosition = nb.location();
                // With anyKeyword only the hit box is selected; otherwise keywords.length
                // consecutive boxes from the hit are selected.
                if(anyKeyword)
                    nb.setSelected(true);
                else {
                      for(int i=0; i<keywords.length && nb != null; i++) {
                        nb.setSelected(true);
                        nb = nb.getNext();
                    }
                }
            }
            else if(nb instanceof BoxTable){
                searchPosition = ((BoxTable)nb).getSearchPosition();
            }
            return true;
        }
        return false;
    }

    int findPageBreak(int y_pos) {

	// The position is made table-relative, and the loop finds the first row not wholly above it.
	// Example: rows at 4 and 24, each 20 high, table at y 100, y_pos 130 gives 30. Row 0 ends at
	// 24, so row 1 is chosen and 124 is returned. -1 means the break falls in the first row or
	// below the last.
	y_pos -= location().y;
	int row = 0;
	while (row < numRows && (rowCoord[row] + rowHeight[row] <= y_pos)) {
	    row++;
	}

	if (row > 0 && row < numRows) {
	    return rowCoord[row] + location().y;
	} else {
	    return -1;
	}
    }


    /**
     * cellInfos index where the current drag began, -1 when none. prevDragCell is the last cell
     * the drag was in.
     */
    private int startDragCell = -1;
    private int prevDragCell = -1;
    /**
     * Resume point for search: the last hit box and the index of the cell holding it.
     */
    private Box prevSearchBox;
    private int prevSearchCell;
    private Point searchPosition;

    private int row_align = 1;
    private int row_valign = ALIGN_MIDDLE;

    private Color bgColor;
    private Color rowBgColor;

    /**
     * table_width follows the sign rule described at the constructor.
     */
    private int table_width, border_size;
    private int cell_spacing = 3;
    private int cell_padding = 1;
    /**
     * Offsets from the table origin. After layout, colWidth and rowHeight include spacing, padding
     * and the divider pixel.
     */
    private int colCoord[], rowCoord[];
    private int colWidth[], rowHeight[];
    private Vector cellInfos;
    /**
     * Cached by minMaxLayout, with min in width and max in height.
     */
    private Dimension tableMinMax;
    private int colMinWidth[], colMaxWidth[];
    private CellInfo caption;
    private int capVAlign, capY, capHeight;

    /**
     * Build cursor used while cells are added. numRows and numCols size the arrays in finishTable.
     */
    private int cur_row, cur_col, numRows, numCols;
    private BoxTableCell cur_cell;
    private Color cur_bgColor;


    /**
     * Cells test ALIGN_MIDDLE and ALIGN_BOTTOM, and any other value aligns them to the top; a
     * caption tests ALIGN_TOP only.
     */
    static final int ALIGN_TOP = 0;
    static final int ALIGN_BOTTOM = 1;
    static final int ALIGN_MIDDLE = 2;
}
