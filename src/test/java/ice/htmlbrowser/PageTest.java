/*
 * Checks how a Browser shows single pages: text flow and rewrapping on resize, line spacing after
 * block tags, font size, scrolling, painting of short pages, title and progress reports, links,
 * find, drag selection and copying, stopping a slow load, encodings, and HTML handed in by a
 * program. Most tests lay out HTML through TestSupport.show and compare the positions, sizes or
 * pixels of word boxes found in the resulting box chain. One test holds an HTTP response halfway
 * to stop the load mid-page.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** Showing pages: layout, title and progress, links, find, selection, stop, encodings. */
public class PageTest {

	private Browser b = TestSupport.browser();

	@After
	public void close() {
		TestSupport.dispose(b);
	}

	@Test
	public void pageIsLaidOutAndWrapsAgainWhenResized() throws Exception {
		StringBuffer words = new StringBuffer();
		for (int i = 0; i < 40; i++) words.append(" word" + i);
		Box head = TestSupport.show(b, "<h1>Head</h1><p>" + words + "<ul><li>item</ul><pre>a   b\nc</pre>"
			+ "<img src=none.gif width=50 height=40><hr>end");
		Box h = TestSupport.word(head, "Head"), w0 = TestSupport.word(head, "word0");
		Box item = TestSupport.word(head, "item"), end = TestSupport.word(head, "end");
		// The heading sits above the body text and is taller; the list item is indented at least
		// 40 px.
		assertTrue(w0.location().y > h.location().y);
		assertTrue(h.size().height > w0.size().height);
		assertTrue(item.location().x >= 40);
		Box a = TestSupport.word(head, "a"), c = TestSupport.word(head, "c");
		// pre keeps the three spaces as a box of their own after a, and its newline starts c on a
		// later line at a's x.
		assertEquals("   ", ((BoxWord)a.getNext()).getSelectedText());
		assertEquals(a.location().x, c.location().x);
		assertTrue(c.location().y > a.location().y);
		Box img = null;
		for (Box x = head; x != null; x = x.getNext()) if (x instanceof BoxImage) img = x;
		assertEquals(50, img.size().width);
		assertEquals(40, img.size().height);
		assertTrue(end.location().y > img.location().y + 40);
		Box last = TestSupport.word(head, "word39");
		int y = last.location().y;
		// Narrowing the parent to 320 px wraps the forty words onto more lines, so the same word39
		// box moves down once it is laid out again.
		b.getParent().setSize(320, 480);
		b.getParent().validate();
		TestSupport.settle(b);
		Thread.sleep(500);
		assertTrue(last.location().y > y);
	}

	@Test
	public void linesAfterABreakKeepTheirPitch() throws Exception {
		// Each opener is followed by 60 words, which must fill at least three lines; the first
		// three line tops must be one pitch apart, the pitch measured from x down to the line
		// after x<br>.
		String[] opens = { "x<br>", "<p>", "<blockquote>", "<dl><dt>t<dd>" };
		StringBuffer html = new StringBuffer();
		for (int k = 0; k < opens.length; k++) {
			html.append(opens[k]);
			for (int i = 0; i < 60; i++) html.append(" w" + k + "_" + i);
		}
		Box head = TestSupport.show(b, html.toString());
		int pitch = TestSupport.word(head, "w0_0").location().y - TestSupport.word(head, "x").location().y;
		for (int k = 0; k < opens.length; k++) {
			int[] tops = new int[3];
			int n = 0;
			// Collects the tops of the first three distinct lines that hold words of group k,
			// skipping words on a line already recorded.
			for (Box x = head; x != null && n < 3; x = x.getNext())
				if (x instanceof BoxWord && ((BoxWord)x).getSelectedText().trim().startsWith("w" + k + "_")
						&& (n == 0 || x.location().y != tops[n - 1]))
					tops[n++] = x.location().y;
			assertEquals(opens[k], pitch, tops[1] - tops[0]);
			assertEquals(opens[k], pitch, tops[2] - tops[1]);
		}
	}

	@Test
	public void basefontSizesTheTextAfterIt() throws Exception {
		Box head = TestSupport.show(b, "plain <basefont size=5>big");
		assertTrue(TestSupport.word(head, "big").size().height > TestSupport.word(head, "plain").size().height);
	}

	@Test
	public void tallPageFitsBesideItsScrollbarAndScrollsOnBothAxes() throws Exception {
		// The 1500 px image gives a horizontal scroll range and the 600 words a vertical one.
		StringBuffer html = new StringBuffer("<p align=right>flush right<p><img src=none.gif width=1500 height=20>");
		for (int i = 0; i < 600; i++) html.append(" word" + i);
		Box head = TestSupport.show(b, html.toString());
		Box right = TestSupport.word(head, "right");
		assertTrue(right.location().x + right.size().width <= TestSupport.container(b).getSize().width);
		assertEquals(new Point(0, 0), b.getScrollPosition());
		b.setScrollPosition(100, 200);
		TestSupport.settle(b);
		assertEquals(new Point(100, 200), b.getScrollPosition());
		// Negative offsets are clamped to the top-left corner.
		b.setScrollPosition(-50, -50);
		TestSupport.settle(b);
		assertEquals(new Point(0, 0), b.getScrollPosition());
	}

	@Test
	public void shortPagesArePainted() throws Exception {
		Robot r = new Robot();
		// Sixteen rounds each show a short page, capture 200 by 60 screen pixels at the container
		// and count pixels whose blue channel is under 128; any dark pixel shows that the heading
		// was painted.
		for (int i = 0; i < 16; i++) {
			b.htmlClear();
			b.htmlAppend("<h4>Not Found</h4>");
			TestSupport.settle(b);
			Point p = TestSupport.container(b).getLocationOnScreen();
			BufferedImage im = r.createScreenCapture(new Rectangle(p.x, p.y, 200, 60));
			int dark = 0;
			for (int x = 0; x < 200; x++)
				for (int y = 0; y < 60; y++)
					if ((im.getRGB(x, y) & 0xff) < 128) dark++;
			assertTrue("blank at start " + i, dark > 0);
		}
	}

	@Test
	public void titleProgressAndParsingListener() throws Exception {
		final Vector progress = new Vector();
		b.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName().equals("parsingProgress")) progress.addElement(e.getNewValue());
			}
		});
		final int[] told = new int[1];
		b.addParsingListener(new ICEParsingListener() {
			public void parsingFinished() { told[0]++; }
		});
		StringBuffer page = new StringBuffer("<title>The title</title>");
		for (int i = 0; i < 2000; i++) page.append("w ");
		b.gotoLocation(TestSupport.page(page.toString()));
		TestSupport.settle(b);
		assertEquals("The title", b.getDocumentTitle());
		// parsingFinished fires once for the page.
		assertEquals(1, told[0]);
		// Each parsingProgress value holds two numbers; the first report must have the first
		// number below the second, and the last report must have them equal.
		String first = (String)progress.firstElement(), last = (String)progress.lastElement();
		String[] f = first.split(" "), l = last.split(" ");
		assertTrue(Integer.parseInt(f[0]) < Integer.parseInt(f[1]));
		assertEquals(l[0], l[1]);
	}

	@Test
	public void linksShowTheirAddressAndAreFollowed() throws Exception {
		String target = TestSupport.page("<title>Target</title>arrived");
		String name = target.substring(target.lastIndexOf('/') + 1);
		StringBuffer filler = new StringBuffer();
		for (int i = 0; i < 80; i++) filler.append("<p>filler");
		// Loading start.html beside the target sets the base that the relative name resolves
		// against, as the status check shows.
		b.gotoLocation(target.substring(0, target.lastIndexOf('/') + 1) + "start.html");
		Box head = TestSupport.show(b, "<a href=\"" + name + "\">go</a> <a href=#down>down</a>" + filler
			+ "<a name=down>bottom</a>");
		DocContainer d = TestSupport.container(b);
		TestSupport.mouse(d, MouseEvent.MOUSE_MOVED, TestSupport.word(head, "go"), 0);
		assertEquals(target, b.getStatusString());
		assertEquals(Cursor.HAND_CURSOR, d.getCursor().getType());
		// Eighty filler paragraphs put the anchor below the first screen, so following #down
		// scrolls the page.
		TestSupport.mouse(d, MouseEvent.MOUSE_RELEASED, TestSupport.word(head, "down"), 0);
		TestSupport.settle(b);
		assertTrue(b.getScrollPosition().y > 0);
		b.setScrollPosition(0, 0);
		TestSupport.settle(b);
		TestSupport.mouse(d, MouseEvent.MOUSE_RELEASED, TestSupport.word(head, "go"), 0);
		TestSupport.settle(b);
		assertEquals(target, b.getCurrentLocation());
		assertEquals("Target", b.getDocumentTitle());
	}

	@Test
	public void linkLinesReachTheEndOfAWordAfterASpace() throws Exception {
		BoxWord w = TestSupport.word(TestSupport.show(b, "<a href=x.html><b>one MMMM</b></a>"), "MMMM");
		BufferedImage im = new BufferedImage(w.size().width, w.size().height, BufferedImage.TYPE_INT_RGB);
		w.paint(im.getGraphics());
		// One pixel under the baseline, where the link line runs, the last two columns of the MMMM
		// box must be non-black, so the line reaches the word's right edge.
		int y = w.getBaseLine() + 1, drawn = 0;
		for (int x = w.size().width - 2; x < w.size().width; x++)
			if ((im.getRGB(x, y) & 0xffffff) != 0) drawn++;
		assertEquals(2, drawn);
	}

	@Test
	public void findSelectsWordsPhrasesAndAllKeywords() throws Exception {
		TestSupport.show(b, "The quick brown fox. <p>A quick brown dog and Java, java.");
		// search(-1, ...) starts at the top and returns a position above 0; from one match it
		// finds the next, and from the last it wraps to the first.
		int first = b.search(-1, "quick brown", false);
		assertTrue(first > 0);
		assertEquals("quick brown", b.getSelectedText(true).trim());
		int next = b.search(first, "quick brown", false);
		assertTrue(next > 0 && next != first);
		assertEquals(first, b.search(next, "quick brown", false));
		// A phrase's last word is selected with its trailing period.
		assertTrue(b.search(-1, "brown fox", false) > 0);
		assertEquals("brown fox.", b.getSelectedText(true).trim());
		// Punctuation inside the phrase must match as well.
		assertTrue(b.search(-1, "and java, java", false) > 0);
		// Keywords match regardless of case, so both Java and java are selected.
		assertTrue(b.highlightAllKeywords(new String[] { "Java" }) > 0);
		assertEquals("Java, java.", b.getSelectedText(true).trim());
	}

	@Test
	public void draggingSelectsAndControlCCopies() throws Exception {
		Box head = TestSupport.show(b, "alpha beta gamma delta");
		DocContainer d = TestSupport.container(b);
		// A press and drag on alpha, then a drag to gamma, select every word from alpha to gamma.
		TestSupport.mouse(d, MouseEvent.MOUSE_PRESSED, TestSupport.word(head, "alpha"), InputEvent.BUTTON1_MASK);
		TestSupport.mouse(d, MouseEvent.MOUSE_DRAGGED, TestSupport.word(head, "alpha"), InputEvent.BUTTON1_MASK);
		TestSupport.mouse(d, MouseEvent.MOUSE_DRAGGED, TestSupport.word(head, "gamma"), InputEvent.BUTTON1_MASK);
		assertEquals("alpha beta gamma", b.getSelectedText(true).trim());
		// Ctrl+C is sent to the container's parent, which copies the selection to the system
		// clipboard.
		d.getParent().dispatchEvent(new KeyEvent(d.getParent(), KeyEvent.KEY_PRESSED, 0,
			InputEvent.CTRL_MASK, KeyEvent.VK_C, 'c'));
		Object clip = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertEquals("alpha beta gamma", ((String)clip).trim());
	}

	@Test
	public void stopKeepsWhatIsShown() throws Exception {
		final Object gate = new Object();
		HttpServer s = TestSupport.server();
		s.createContext("/slow", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ex.getResponseHeaders().set("Content-Type", "text/html");
				ex.sendResponseHeaders(200, 0);
				OutputStream out = ex.getResponseBody();
				out.write("<p>early words ".getBytes());
				out.flush();
				// The handler sends early words, then holds the rest until notified or for 5 s.
				synchronized (gate) {
					try { gate.wait(5000); } catch (InterruptedException e) { }
				}
				out.write("<p>late words<p>".getBytes());
				out.close();
			}
		});
		b.gotoLocation(TestSupport.url(s, "/slow"));
		DocContainer d = TestSupport.container(b);
		// Polls up to 100 times, 50 ms apart, until early words appear.
		for (int i = 0; i < 100 && TestSupport.word(TestSupport.boxes(d), "early") == null; i++)
			Thread.sleep(50);
		// Stopping before the gate opens keeps the early words and leaves the late words out, even
		// though the server sends them afterwards.
		b.htmlInterrupt();
		synchronized (gate) { gate.notifyAll(); }
		Thread.sleep(500);
		TestSupport.settle(b);
		Box head = TestSupport.boxes(d);
		assertNotNull(TestSupport.word(head, "words"));
		assertNull(TestSupport.word(head, "late"));
		s.stop(0);
	}

	@Test
	public void encodingFieldAndPlainText() throws Exception {
		File f = File.createTempFile("latin", ".html");
		f.deleteOnExit();
		OutputStream out = new FileOutputStream(f);
		// é is one byte in ISO-8859-1 and is not valid UTF-8 on its own, so the word shows only
		// under the first encoding.
		out.write("caf\u00e9".getBytes("ISO-8859-1"));
		out.close();
		b.gotoLocation(f.toURI().toURL().toString());
		b.setEncoding("ISO-8859-1");
		TestSupport.settle(b);
		assertNotNull(TestSupport.word(TestSupport.boxes(TestSupport.container(b)), "caf\u00e9"));
		b.setEncoding("UTF-8");
		TestSupport.settle(b);
		assertNull(TestSupport.word(TestSupport.boxes(TestSupport.container(b)), "caf\u00e9"));
		out = new FileOutputStream(f);
		out.write("\u043c\u0438\u0440 end".getBytes("UTF-8"));
		out.close();
		// setEncoding loads the page again, so the rewritten file shows; the alias UTF8 is
		// accepted too.
		b.setEncoding("UTF8");
		TestSupport.settle(b);
		assertNotNull(TestSupport.word(TestSupport.boxes(TestSupport.container(b)), "end"));
		assertNotNull(TestSupport.word(TestSupport.boxes(TestSupport.container(b)), "\u043c\u0438\u0440"));
		b.htmlClear();
		// As text/plain, tags show literally and the newline starts a new line.
		b.htmlAppend(new java.io.StringReader("<b>x</b>\n  y"), "text/plain");
		TestSupport.settle(b);
		Box head = TestSupport.boxes(TestSupport.container(b));
		assertNotNull(TestSupport.word(head, "<b>x</b>"));
		assertTrue(TestSupport.word(head, "y").location().y > TestSupport.word(head, "<b>x</b>").location().y);
	}

	@Test
	public void htmlHandedInByAProgram() throws Exception {
		b.parseHTMLString("<b>string</b>");
		assertNotNull(TestSupport.word(TestSupport.boxes(TestSupport.container(b)), "string"));
		b.parseHTMLStream(new ByteArrayInputStream("<i>stream</i>".getBytes()));
		DocContainer d = TestSupport.container(b);
		assertNotNull(TestSupport.word(TestSupport.boxes(d), "stream"));
		// htmlAppend adds to what parseHTMLStream left, and htmlWait(true) runs before the check.
		b.htmlAppend(" more");
		b.htmlWait(true);
		assertNotNull(TestSupport.word(TestSupport.boxes(d), "more"));
		assertNotNull(TestSupport.word(TestSupport.boxes(d), "stream"));
	}
}
