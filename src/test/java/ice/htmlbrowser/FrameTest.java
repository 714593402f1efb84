/*
 * Loads a frameset with a fixed-width left column and a right column split into two rows, then
 * checks frame sizes, link targets, find and print in a focused frame, and history across frames.
 * Each frame is found again by a word its page contains. Document.activeFrameInfo is static, so
 * close clears it for later tests.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

/** Framesets: layout by sizes, link targets, history across frames, the frame last clicked. */
public class FrameTest {

	private Browser b = TestSupport.browser();
	private File dir;

	@After
	public void close() {
		TestSupport.dispose(b);
		Document.activeFrameInfo = null;
	}

	private String file(String name, String html) throws Exception {
		Files.write(new File(dir, name).toPath(), html.getBytes());
		return new File(dir, name).toURI().toURL().toString();
	}

	/** The frame showing a page with that word, or null. */
	private DocumentFrame frameWith(String word) throws Exception {
		// Frames of the nested frameset are found here too, so the test expects every frame to be
		// a direct child of the browser.
		Component[] cs = b.getComponents();
		for (int i = 0; i < cs.length; i++) {
			DocContainer d = TestSupport.container(cs[i]);
			if (cs[i] instanceof DocumentFrame && TestSupport.word(TestSupport.boxes(d), word) != null)
				return (DocumentFrame)cs[i];
		}
		return null;
	}

	/**
	 * A release alone, with no press before it, follows the link under the word, in whichever
	 * frame shows it.
	 */
	private void click(String word) throws Exception {
		DocContainer d = TestSupport.container(frameWith(word));
		TestSupport.mouse(d, MouseEvent.MOUSE_RELEASED, TestSupport.word(TestSupport.boxes(d), word), 0);
		TestSupport.settle(b);
	}

	@Test
	public void framesetLinksHistoryAndActiveFrame() throws Exception {
		dir = Files.createTempDirectory("frames").toFile();
		file("left.html", "<a href=two.html target=main>tomain</a> <a href=two.html target=_top>totop</a> "
			+ "<a href=three.html>self</a> <a href=four.html target=top>intop</a> leftword");
		file("top.html", "topword");
		file("main.html", "mainword");
		file("two.html", "<title>Two</title>twoword");
		file("three.html", "threeword");
		file("four.html", "fourword");
		// With a 400 px tall browser, rows="25%,3*" gives top 100 px and main the remaining 300,
		// three times top, which is checked within 3 px below.
		String set = file("set.html", "<title>Set</title><frameset cols=\"100,*\">"
			+ "<frame src=left.html name=left marginwidth=4 marginheight=4>"
			+ "<frameset rows=\"25%,3*\"><frame src=top.html name=top scrolling=no><frame src=main.html name=main>"
			+ "</frameset><noframes>hidden</noframes></frameset>");
		b.gotoLocation(set);
		TestSupport.settle(b);
		assertEquals("Set", b.getDocumentTitle());
		assertTrue(b.getFrameNames().containsAll(java.util.Arrays.asList(
			new String[] { "_top", "left", "top", "main" })));
		assertEquals(100, frameWith("leftword").getWidth());
		Box w = TestSupport.boxes(TestSupport.container(frameWith("leftword")));
		assertEquals(new java.awt.Point(4, 4), TestSupport.word(w, "tomain").location());
		assertEquals(b.getWidth() - 100, frameWith("mainword").getWidth());
		assertEquals(b.getHeight() / 4, frameWith("topword").getHeight());
		assertEquals(3 * frameWith("topword").getHeight(), frameWith("mainword").getHeight(), 3);
		assertEquals("", b.getSelectedText(true));

		DocumentFrame top = frameWith("topword");
		// Focusing top makes it the frame that search and selection act on among several frames.
		top.dispatchEvent(new FocusEvent(top, FocusEvent.FOCUS_GAINED));
		assertTrue(b.search(-1, "topword", false) > 0);
		assertEquals("topword", b.getSelectedText(false).trim());
		ImagePrintJob job = new ImagePrintJob();
		b.printDoc(job);
		assertEquals(1, job.pages.size());

		// target=top names the frame called top, not _top; that frame's scrolling=no keeps its
		// scrollbar hidden for four.html too.
		click("intop");
		assertFalse(((java.awt.Scrollbar)TestSupport.field(frameWith("fourword"), "scrollV")).isVisible());
		click("tomain");
		assertNotNull(frameWith("twoword"));
		assertNotNull(frameWith("leftword"));
		assertEquals("main", b.getCurrentFrame());
		// A link with no target loads into left itself, so main keeps twoword.
		click("self");
		assertNotNull(frameWith("threeword"));
		assertNotNull(frameWith("twoword"));

		// The first Back undoes the change in left, the second the change in main, and Forward
		// redoes the one in main.
		b.goBack();
		TestSupport.settle(b);
		assertNotNull(frameWith("twoword"));
		assertNull(frameWith("threeword"));
		b.goBack();
		TestSupport.settle(b);
		assertNotNull(frameWith("mainword"));
		b.goForward();
		TestSupport.settle(b);
		assertNotNull(frameWith("twoword"));

		// _top replaces the whole frameset, leaving one frame name; after Back, Reload shows
		// main.html in main again, as set.html names it.
		click("totop");
		assertEquals(1, b.getFrameNames().size());
		assertEquals("Two", b.getDocumentTitle());
		b.goBack();
		TestSupport.settle(b);
		assertNotNull(frameWith("leftword"));
		assertEquals("Set", b.getDocumentTitle());
		b.reload();
		TestSupport.settle(b);
		assertNotNull(frameWith("leftword"));
		assertNotNull(frameWith("mainword"));
	}
}
