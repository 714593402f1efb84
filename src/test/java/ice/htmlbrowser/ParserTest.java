/*
 * Checks how the parser turns HTML strings into a laid-out box list. It covers font flags under
 * nested style tags, list-item labels, entities in text and in href, breaks from block tags,
 * content that is skipped, and a table left unclosed. Each test passes a string to
 * TestSupport.show, which parses it and waits for layout, then walks the returned list through
 * getNext. It reads word boxes, colours, positions or private fields by reflection. All tests
 * share one Browser.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The parser's rules: nesting of styles, lists, entities, breaks, skipped content, tables. */
public class ParserTest {

	/**
	 * Shared by every test in the class; made once in open before the first test and disposed in
	 * close after the last.
	 */
	private static Browser b;

	@BeforeClass
	public static void open() {
		b = TestSupport.browser();
	}

	@AfterClass
	public static void close() {
		TestSupport.dispose(b);
	}

	/**
	 * Reads the private font_idx of the first word box whose trimmed text is word: an int of
	 * FontInfo style flags plus a size that FontInfo.getSize reads back. A missing word makes the
	 * reflective read fail.
	 */
	private static int font(Box head, String word) throws Exception {
		return ((Integer)TestSupport.field(TestSupport.word(head, word), "font_idx")).intValue();
	}

	@Test
	public void stylesCloseWithTheTagTheyOpenedIn() throws Exception {
		// In <b>x<i>y</b>z</i>, the i opens inside b, so closing b also ends the italic: z is
		// expected plain, not italic.
		Box head = TestSupport.show(b, "<body bgcolor=red text=green link=#000080><b>x<i>y</b>z</i>w "
			+ "<font size=+2>big</font><h2>h</h2><tt>t</tt><a href=l>l</a>");
		assertEquals(java.awt.Color.red, TestSupport.container(b).getBackground());
		// text=green must give 0x008000, not AWT's Color.green (0x00ff00).
		assertEquals(new java.awt.Color(0x008000), TestSupport.word(head, "w").color);
		assertEquals(new java.awt.Color(0x000080), TestSupport.word(head, "l").color);
		assertEquals(FontInfo.BASE | FontInfo.BOLD, font(head, "x"));
		assertEquals(FontInfo.BASE | FontInfo.BOLD | FontInfo.ITALIC, font(head, "y"));
		assertEquals(FontInfo.BASE, font(head, "z"));
		assertEquals(FontInfo.BASE, font(head, "w"));
		// size=+2 is relative to the base size, giving 5.
		assertEquals(5, FontInfo.getSize(font(head, "big")));
		// h2 sets bold at size 5 without the BASE flag.
		assertEquals(FontInfo.withSize(FontInfo.BOLD, 5), font(head, "h"));
		assertEquals(FontInfo.BASE | FontInfo.FIXED, font(head, "t"));
	}

	@Test
	public void listsAreNumberedByTypeStartAndValue() throws Exception {
		// Labels come from type, start and value: start=3 with type=A gives C, value=27 gives AA
		// after Z, type=i counts i then ii, and a square bullet has no text.
		Box head = TestSupport.show(b, "<ol type=A start=3><li>a<li value=27>b</ol><ol type=i><li>c<li>d</ol>"
			+ "<ul type=square><li>e</ul>");
		StringBuffer labels = new StringBuffer();
		// Collects the private text of every list item in order, with | after each, so a null
		// label shows as "null|".
		for (Box x = head; x != null; x = x.getNext())
			if (x instanceof BoxListItem) labels.append(TestSupport.field(x, "text")).append('|');
		assertEquals("C. |AA. |i. |ii. |null|", labels.toString());
	}

	@Test
	public void entitiesInTextAndAttributes() throws Exception {
		// &amp; must be decoded in the href as well as in text; &copy; and &#65; become
		// characters, while the unknown &bogus; stays as written.
		Box head = TestSupport.show(b, "<a href=\"q?a=1&amp;b=2\">AT&amp;T</a> &copy;&#65;&bogus;");
		Box at = TestSupport.word(head, "AT");
		assertEquals("q?a=1&b=2", at.getLink());
		// A link with no target attribute reports _self.
		assertEquals("_self", at.getLinkTargetFrame());
		// The decoded & in AT&amp;T stands in a word box of its own, straight after AT.
		assertEquals("&", ((BoxWord)at.getNext()).getSelectedText());
		assertNotNull(TestSupport.word(head, "\u00a9"));
		assertNotNull(TestSupport.word(head, "A"));
		assertNotNull(TestSupport.word(head, "&bogus;"));
	}

	@Test
	public void blockTagsInARowGiveOneBreak() throws Exception {
		// </p><p><h2> come in a row, yet between one and two only a single BoxLineBreak may
		// appear.
		Box head = TestSupport.show(b, "<p>one</p><p><h2>two</h2><p>three<br><br>four");
		int breaks = 0;
		for (Box x = TestSupport.word(head, "one"); x != TestSupport.word(head, "two"); x = x.getNext())
			if (x instanceof BoxLineBreak) breaks++;
		assertEquals(1, breaks);
		int gap = TestSupport.word(head, "three").location().y - TestSupport.word(head, "two").location().y;
		// The vertical gap exceeds one line height, so a paragraph adds space beyond the break.
		assertTrue(gap > TestSupport.word(head, "two").size().height);
		int brGap = TestSupport.word(head, "four").location().y - TestSupport.word(head, "three").location().y;
		// Two <br> in a row must leave about two line heights; the 4 pixels are slack for
		// rounding.
		assertTrue(brGap >= 2 * TestSupport.word(head, "three").size().height - 4);
	}

	@Test
	public void scriptsCommentsTitleAndUnknownTagsShowNothing() throws Exception {
		// title, script, style, a comment and noframes are all dropped, while the unknown blink
		// tag is ignored and its text kept.
		Box head = TestSupport.show(b, "<title>T</title><script>var x = 'hidden';</script><style>p {}</style>"
			+ "<!-- comment --><blink>shown</blink><noframes>nf</noframes>");
		assertNull(TestSupport.word(head, "T"));
		assertNull(TestSupport.word(head, "'hidden';"));
		assertNull(TestSupport.word(head, "{}"));
		assertNull(TestSupport.word(head, "comment"));
		assertNull(TestSupport.word(head, "nf"));
		assertNotNull(TestSupport.word(head, "shown"));
	}

	@Test
	public void anUnclosedTableIsStillShown() throws Exception {
		// Neither the cell, the row nor the table is closed, yet a BoxTable with width must appear
		// below before.
		Box head = TestSupport.show(b, "before<table border=1><tr><td>cell");
		Box t = head;
		while (t != null && !(t instanceof BoxTable)) t = t.getNext();
		assertNotNull(t);
		assertTrue(t.size().width > 0 && t.location().y > TestSupport.word(head, "before").location().y);
		// Search from -1 returns a value above zero when it finds the text inside the cell.
		assertTrue(b.search(-1, "cell", false) > 0);
	}
}
