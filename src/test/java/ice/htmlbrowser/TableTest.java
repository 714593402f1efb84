/*
 * Loads pages with tables into a fresh browser per test and checks cell layout, cell painting, and
 * work inside cells: link hover and click, anchor scrolling, search and drag selection. Cell
 * content is not in the main box list but in each BoxTable's private cellInfos and caption, so w
 * searches those recursively. at turns a word into its location; mouse and drag fire mouse events
 * at document points, shifted by the container's scroll position. load must run before at, table,
 * mouse or drag, since they read dc.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Tables: layout of cells, and links, anchors, search and selection inside them. */
public class TableTest {

	/**
	 * Made before and disposed after each test.
	 */
	private Browser b;
	/**
	 * Set by load, or directly where a test navigates itself; holds the browser's first
	 * DocContainer.
	 */
	private DocContainer dc;

	@Before public void open() { b = TestSupport.browser(); }
	@After public void close() { TestSupport.dispose(b); }

	private void load(String html) throws Exception {
		b.gotoLocation(TestSupport.page(html));
		TestSupport.settle(b);
		dc = TestSupport.container(b);
	}

	/** The word box of text, looked for in cells and captions too. */
	private static BoxWord w(Box b, String text) throws Exception {
		// Walks the given list; each table's cells are searched by recursion, which also reaches
		// tables nested in cells.
		for (; b != null; b = b.getNext()) {
			if (b instanceof BoxWord && ((BoxWord)b).getSelectedText().trim().equals(text))
				return (BoxWord)b;
			if (b instanceof BoxTable) {
				// Copied, so adding the caption does not change the table's own vector.
				Vector v = (Vector)((Vector)TestSupport.field(b, "cellInfos")).clone();
				// The caption is held as a CellInfo, so it is searched like any cell.
				if (TestSupport.field(b, "caption") != null) v.addElement(TestSupport.field(b, "caption"));
				for (int i = 0; i < v.size(); i++) {
					BoxWord r = w(((CellInfo)v.elementAt(i)).cell.getBoxListHead(), text);
					if (r != null) return r;
				}
			}
		}
		return null;
	}

	private Point at(String text) throws Exception {
		BoxWord bw = w(TestSupport.boxes(dc), text);
		assertNotNull(text, bw);
		return bw.location();
	}

	/**
	 * Counts only BoxTables in the top-level list, from 0. On the first page table(3) is the
	 * align=left table, since the table nested in the Ff cell is not counted.
	 */
	private BoxTable table(int n) throws Exception {
		for (Box x = TestSupport.boxes(dc); x != null; x = x.getNext())
			if (x instanceof BoxTable && n-- == 0) return (BoxTable)x;
		return null;
	}

	private void mouse(int id, Point p) {
		// Subtracting the scroll position turns document coordinates into container coordinates.
		// The +2 and +3 put the point inside the word box, not on its corner.
		Point s = dc.getScrollPosition();
		dc.dispatchEvent(new MouseEvent(dc, id, 0, InputEvent.BUTTON1_MASK,
			p.x + 2 - s.x, p.y + 3 - s.y, 1, false));
	}

	private void drag(String from, String to) throws Exception {
		Point p = at(from), q = at(to);
		// Presses on the start word and drags once in place and once a few pixels off. It then
		// moves 6 pixels into the target word and releases there.
		mouse(MouseEvent.MOUSE_PRESSED, p);
		mouse(MouseEvent.MOUSE_DRAGGED, p);
		mouse(MouseEvent.MOUSE_DRAGGED, new Point(p.x + 1, p.y + 4));
		mouse(MouseEvent.MOUSE_DRAGGED, new Point(q.x + 6, q.y));
		mouse(MouseEvent.MOUSE_RELEASED, new Point(q.x + 6, q.y));
	}

	@Test public void pageOfTablesRenders() throws Exception {
		load("<table border=1 width=400 cellpadding=6><caption align=bottom>Cap</caption>"
			+ "<tr><td rowspan=2 bgcolor=#00ff00>Aa</td><td>Bb</td></tr><tr><td>Cc</td></tr>"
			+ "<tr><td colspan=2>Dd</td></tr></table>"
			+ "<table width=50%><tr><td width=100>Ee</td><td>Ff<table border=1><tr><td>Gg"
			+ "</table></table><table width=50><tr><td>Longword<td>Bit</table>"
			+ "<table align=left border=2><tr><td>Hh</table>Beside");
		// Aa spans two rows, so it sits between the Bb and Cc rows vertically, and Dd's colspan=2
		// starts left of Bb.
		Point a = at("Aa"), bb = at("Bb"), c = at("Cc"), d = at("Dd");
		assertTrue(bb.x > a.x);
		assertEquals(bb.x, c.x);
		assertTrue(c.y > bb.y && a.y > bb.y && a.y < c.y);
		assertTrue(d.y > c.y && d.x < bb.x);
		// align=bottom puts the caption below the last row.
		assertTrue(at("Cap").y > d.y);
		assertEquals(400, table(0).size().width);
		int half = dc.getSize().width / 2;
		// width=50% must come within 20 pixels of half the container's width.
		assertTrue(Math.abs(table(1).size().width - half) < 20);
		// td width=100 keeps Ff at least 100 pixels right of Ee.
		assertTrue(at("Ff").x - at("Ee").x >= 100);
		Point g = at("Gg");
		assertTrue(g.x > at("Ff").x - 1 && g.y > at("Ff").y);
		// width=50 is too narrow for Longword, so the table must grow rather than overlap Bit onto
		// it.
		assertTrue(at("Bit").x >= at("Longword").x + w(TestSupport.boxes(dc), "Longword").size().width);
		BoxTable t = table(3);
		Point s = at("Beside");
		// A table with align=left floats: Beside begins right of it and above its bottom edge.
		assertTrue(s.x >= t.location().x + t.size().width);
		assertTrue(s.y < t.location().y + t.size().height);

		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics gr = img.getGraphics();
		gr.setClip(0, 0, 640, 480);
		dc.paint(gr);
		// Three pixels left of Aa falls inside the cell's 6-pixel padding, so it must show the
		// green bgcolor.
		assertEquals(0x00ff00, img.getRGB(a.x - 3, a.y + 2) & 0xffffff);
	}

	/** After a new layout and on every BoxTable.move, cell boxes stand in the table. */
	@Test public void cellsFollowTheirTable() throws Exception {
		load("<table><tr><td>Aa</td><td>x<table><tr><td>Gg</table></table>");
		// Forces a fresh layout before positions are read.
		dc.doFullLayout();
		TestSupport.settle(b);
		BoxTable t = table(0);
		Point p = t.location(), a = at("Aa"), g = at("Gg");
		assertTrue(a.x > p.x && a.y > p.y && g.x > a.x);
		// Two moves in a row: the check shows move sets an absolute place. Cells end up shifted by
		// (15, 27), not by the sum (20, 34).
		t.move(p.x + 5, p.y + 7);
		t.move(p.x + 15, p.y + 27);
		assertEquals(new Point(a.x + 15, a.y + 27), at("Aa"));
		assertEquals(new Point(g.x + 15, g.y + 27), at("Gg"));
	}

	@Test public void linkInCellIsFollowed() throws Exception {
		String target = TestSupport.page("<p>Arrived");
		load("<table border=1><tr><td>one<td>two<tr><td>three<td>x <a href=\"" + target
			+ "\">Go</a></table>");
		Point p = at("Go");
		// Hovering over the link shows its target in the status string.
		mouse(MouseEvent.MOUSE_MOVED, p);
		assertEquals(target, b.getStatusString());
		mouse(MouseEvent.MOUSE_PRESSED, p);
		mouse(MouseEvent.MOUSE_RELEASED, p);
		TestSupport.settle(b);
		assertEquals(target, b.getCurrentLocation());
	}

	@Test public void anchorInCellScrollsThere() throws Exception {
		StringBuffer sb = new StringBuffer();
		// Sixty lines before and after the table put the anchor well below the first screen of a
		// 480-pixel window.
		for (int i = 0; i < 60; i++) sb.append("line<br>");
		String page = TestSupport.page(sb + "<table><tr><td>x<td>y<br><a name=here>Here</a></table>"
			+ sb);
		b.gotoLocation(page + "#here");
		TestSupport.settle(b);
		dc = TestSupport.container(b);
		assertTrue(at("Here").y > 600);
		// The view scrolls so that the anchor's word is at the top.
		assertEquals(at("Here").y, b.getScrollPosition().y);
	}

	@Test public void findFindsWordInCell() throws Exception {
		load("<p>top<table><tr><td>one<td>two needle</table>");
		// search returns -1 when nothing is found.
		assertTrue(b.search(0, "needle", true) != -1);
		assertTrue(w(TestSupport.boxes(dc), "needle").isSelected());
		// Only the matched word becomes selected, not its neighbour in the same cell.
		assertFalse(w(TestSupport.boxes(dc), "two").isSelected());
	}

	@Test public void dragSelectsInAndAcrossCells() throws Exception {
		load("<table><tr><td>alpha beta gamma</td><td>delta epsilon</td></tr></table>");
		// Within one cell: from alpha to beta selects those two words but not gamma.
		drag("alpha", "beta");
		String s = b.getSelectedText(true);
		assertTrue(s, s.indexOf("alpha beta") >= 0 && s.indexOf("gamma") < 0);
		// Across cells: from beta to delta takes the rest of the first cell and delta, but not
		// alpha or epsilon.
		drag("beta", "delta");
		s = b.getSelectedText(true);
		assertTrue(s, s.indexOf("beta gamma") >= 0 && s.indexOf("delta") >= 0);
		assertTrue(s, s.indexOf("alpha") < 0 && s.indexOf("epsilon") < 0);
	}
}
