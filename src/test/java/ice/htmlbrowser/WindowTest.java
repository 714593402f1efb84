/*
 * Drives the full browser window ICEBrowser and the embeddable Browser through their public
 * controls. It covers the main entry point, toolbar commands sent as ActionEvents, keys, hiding
 * status and controls, serialization, listeners, background tiling, fonts and scrolling. window
 * builds an ICEBrowser in a 640x480 frame stored in frame, which close disposes. close also
 * restores the static Document defaults, so a test that changed them does not affect the next. act
 * feeds a command straight to actionPerformed and waits for the page to settle. text joins the
 * text of all top-level word boxes so tests can search it.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/** The browser window (ICEBrowser) and the embeddable panel's own jobs. */
public class WindowTest {

	/**
	 * Set only by window; tests that make windows another way dispose those themselves.
	 */
	private Frame frame;

	@After
	public void close() {
		if (frame != null) frame.dispose();
		// Resets static state shared by every Document, such as the yellow background set in
		// fontsBackgroundAndSizes.
		Document.defaultScrollMode = Document.SCROLL_DEFAULT;
		Document.setDefaultBackground(Color.white);
	}

	private ICEBrowser window(String url) throws Exception {
		frame = new Frame();
		// The window starts loading url at once; settle below waits for it to finish.
		ICEBrowser w = new ICEBrowser(url, frame);
		frame.add(w);
		frame.setSize(640, 480);
		frame.setVisible(true);
		TestSupport.settle(w);
		return w;
	}

	private static void act(ICEBrowser w, Object source, String command) throws Exception {
		// Tests pass a new Button labelled like the control as the source, so actionPerformed runs
		// without a real toolbar click.
		w.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
		TestSupport.settle(w);
	}

	private static String text(Document d) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (Box x = TestSupport.boxes(TestSupport.container(d)); x != null; x = x.getNext())
			if (x instanceof BoxWord) sb.append(((BoxWord)x).getSelectedText());
		return sb.toString();
	}

	@Test
	public void startCommandShowsThePageItsTitleAndLocation() throws Exception {
		String url = TestSupport.page("<title>Start page</title>Hello there");
		// Runs the entry point twice, once with a real page and once with a string that is no URL;
		// the sleep gives both windows time to appear.
		ICEBrowser.main(new String[] { url });
		ICEBrowser.main(new String[] { "not-a-url" });
		Thread.sleep(1500);
		Frame[] fs = Frame.getFrames();
		ICEBrowser shown = null, bad = null;
		for (int i = 0; i < fs.length; i++) {
			// Skips frames that are hidden or do not hold an ICEBrowser as their first component.
			if (!fs[i].isVisible() || fs[i].getComponentCount() == 0
				|| !(fs[i].getComponent(0) instanceof ICEBrowser)) continue;
			ICEBrowser w = (ICEBrowser)fs[i].getComponent(0);
			TestSupport.settle(w);
			// The window titled after the page's title is the good one; the other visible browser
			// window is taken as the bad-URL one.
			if (fs[i].getTitle().equals("ICE Browser - [Start page]")) shown = w;
			else bad = w;
			// These frames are not in the frame field, so each is disposed here.
			fs[i].dispose();
		}
		assertEquals(url, ((TextField)TestSupport.field(shown, "textURL")).getText());
		Box head = TestSupport.boxes(TestSupport.container(shown));
		assertNotNull(TestSupport.word(head, "Hello"));
		// The bad URL must show a page containing the word Malformed.
		assertNotNull(TestSupport.word(TestSupport.boxes(TestSupport.container(bad)), "Malformed"));
	}

	@Test
	public void controlsDoWhatTheySay() throws Exception {
		java.io.File f = java.io.File.createTempFile("one", ".html");
		// Written as a real file so the test can rewrite it later and check that Reload reads it
		// again.
		java.nio.file.Files.write(f.toPath(), "first Back".getBytes());
		String one = f.toURI().toURL().toString(), two = TestSupport.page("second");
		ICEBrowser w = window(one);
		Browser b = w.getBrowser();
		TextField url = (TextField)TestSupport.field(w, "textURL");
		url.setText(two);
		// An action from the URL field with its text as the command loads that page.
		act(w, url, two);
		assertEquals(two, b.getCurrentLocation());
		act(w, new Button("Back"), "Back");
		// Back also puts the earlier location back in the URL field.
		assertEquals(one, url.getText());
		act(w, new Button("Forward"), "Forward");
		assertEquals(two, b.getCurrentLocation());
		act(w, new Button("Back"), "Back");
		TextField search = (TextField)TestSupport.field(w, "search");
		search.setText("Back");
		// The command equals the Back button's, yet with the search field as source the browser
		// stays on page one and selects the word.
		act(w, search, "Back");
		assertEquals(one, b.getCurrentLocation());
		assertEquals("Back", b.getSelectedText(true).trim());
		java.nio.file.Files.write(f.toPath(), "changed".getBytes());
		act(w, new Button("Reload"), "Reload");
		// Reload rereads the rewritten file.
		assertTrue(text(b).indexOf("changed") >= 0);
		TextField enc = (TextField)TestSupport.field(w, "enc");
		enc.setText("UTF-8");
		act(w, enc, "UTF-8");
		assertEquals("UTF-8", b.getEncoding());
		// A page sent slowly: after Stop its later text never arrives.
		HttpServer s = TestSupport.server();
		// Sends "early <p>" and flushes, waits 1.5 s, then sends "later". Length 0 in
		// sendResponseHeaders means a chunked body of any length.
		s.createContext("/slow", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ex.getResponseHeaders().set("Content-Type", "text/html");
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write("early <p>".getBytes());
				ex.getResponseBody().flush();
				try {
					Thread.sleep(1500);
					ex.getResponseBody().write("later".getBytes());
					ex.close();
				} catch (Exception e) { }
			}
		});
		url.setText(TestSupport.url(s, "/slow"));
		// Sent without act, because settle would wait for the slow page to finish.
		w.actionPerformed(new ActionEvent(url, ActionEvent.ACTION_PERFORMED, url.getText()));
		// Polls up to about 2 s for the early part to appear.
		for (int i = 0; i < 100 && text(b).indexOf("early") < 0; i++) Thread.sleep(20);
		act(w, new Button("Stop"), "Stop");
		// Waits past the server's 1.5 s pause, so "later" would have arrived had Stop not cut the
		// load.
		Thread.sleep(2000);
		TestSupport.settle(w);
		assertTrue(text(b).indexOf("early") >= 0);
		assertTrue(text(b).indexOf("later") < 0);
		s.stop(0);
	}

	@Test
	public void scrollButtonAndKeys() throws Exception {
		StringBuffer page = new StringBuffer();
		// A hundred paragraphs make the page taller than the window, so it can scroll.
		for (int i = 0; i < 100; i++) page.append("<p>line" + i);
		ICEBrowser w = window(TestSupport.page(page.toString()));
		Browser b = w.getBrowser();
		DocContainer d = TestSupport.container(b);
		// Keys go to the container's parent, which handles the scrolling.
		d.getParent().dispatchEvent(new KeyEvent(d.getParent(), KeyEvent.KEY_PRESSED, 0, 0,
			KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
		TestSupport.settle(w);
		int y = b.getScrollPosition().y;
		// From the top, Page Down scrolls by exactly one viewport height.
		assertEquals(b.getViewportSize().height, y);
		d.getParent().dispatchEvent(new KeyEvent(d.getParent(), KeyEvent.KEY_PRESSED, 0, 0,
			KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
		TestSupport.settle(w);
		// The up arrow scrolls back 20 pixels.
		assertEquals(y - 20, b.getScrollPosition().y);
		act(w, new Button("Scroll"), "Scroll");
		// Scroll switches to SCROLL_SCROLLPANE, which puts the container inside an AWT ScrollPane;
		// the whole page is still laid out there.
		assertEquals(Document.SCROLL_SCROLLPANE, b.getScrollMode());
		assertTrue(TestSupport.container(b).getParent() instanceof java.awt.ScrollPane);
		assertTrue(text(b).indexOf("line99") >= 0);
		act(w, new Button("Scroll"), "Scroll");
		assertEquals(Document.SCROLL_DEFAULT, b.getScrollMode());
	}

	@Test
	public void statusLineAndControlsCanBeHidden() throws Exception {
		ICEBrowser w = window(TestSupport.page("<a href=x.html>link</a>"));
		Label status = (Label)TestSupport.field(w, "status");
		// After loading, the status label reports that parsing is done.
		assertEquals("Parsing done", status.getText());
		w.setVisibleStatus(false);
		w.setVisibleControl(false);
		// Hiding the status removes the label from the window; with the controls hidden too, one
		// component is left.
		assertNull(status.getParent());
		assertEquals(1, w.getComponentCount());
		w.setVisibleStatus(true);
		w.setVisibleControl(true);
		// Showing both again brings the window back to three components.
		assertEquals(3, w.getComponentCount());
	}

	@Test
	public void documentAndWindowComeBackFromSerialization() throws Exception {
		String url = TestSupport.page("saved");
		ICEBrowser w = window(url);
		w.setName("win");
		Document d = w.getBrowser();
		d.setName("doc");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// Document and window go into one stream and are read back in the same order.
		out.writeObject(d);
		out.writeObject(w);
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Document d2 = (Document)in.readObject();
		ICEBrowser w2 = (ICEBrowser)in.readObject();
		assertEquals(url, d2.getCurrentLocation());
		assertEquals(d.getSize(), d2.getSize());
		assertEquals("doc", d2.getName());
		assertEquals(url, w2.getCurrentLocation());
		assertEquals(w.getSize(), w2.getSize());
		assertEquals("win", w2.getName());
	}

	@Test
	public void listenersHearPropertiesAndLinks() throws Exception {
		// The second link holds an ismap image, and sixty paragraphs make the page tall enough to
		// scroll.
		StringBuffer page = new StringBuffer("<title>T</title><a href=a.html>a</a><a href=m.html><img ismap src=none.gif width=40 height=40></a>");
		for (int i = 0; i < 60; i++) page.append("<p>x");
		Browser b = TestSupport.browser();
		final Vector heard = new Vector();
		b.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Property names are added only once each, while link events are appended every
				// time, so lastElement is the newest link event.
				if (!heard.contains(e.getPropertyName())) heard.addElement(e.getPropertyName());
			}
		});
		b.addMouseOverLinkListener(new MouseOverLinkListener() {
			public void mouseOverLinkEntered(MouseOverLinkEvent e) { heard.addElement("entered"); }
			public void mouseOverLinkExited(MouseOverLinkEvent e) { heard.addElement("exited"); }
			public void mouseOverLinkMoved(MouseOverLinkEvent e) { heard.addElement("moved"); }
			public void mouseOverLinkClicked(MouseOverLinkEvent e) { heard.addElement("clicked " + e.getLink()); }
		});
		b.setCurrentLocation(TestSupport.page(page.toString()));
		TestSupport.settle(b);
		// Changing the frame, then scrolling to 50 and back to 0, makes the currentFrame and
		// scrollPosition properties fire.
		b.setCurrentFrame("none");
		b.setScrollPosition(0, 50);
		TestSupport.settle(b);
		DocContainer d = TestSupport.container(b);
		b.setScrollPosition(0, 0);
		TestSupport.settle(b);
		// The box right after the word a is the image in the second link.
		Box head = TestSupport.boxes(d), img = TestSupport.word(head, "a").getNext();
		// Two moves over the image should give entered and then moved. Moving to the first link
		// and then to the plain x should give an exit.
		TestSupport.mouse(d, MouseEvent.MOUSE_MOVED, img, 0);
		TestSupport.mouse(d, MouseEvent.MOUSE_MOVED, img, 0);
		TestSupport.mouse(d, MouseEvent.MOUSE_MOVED, TestSupport.word(head, "a"), 0);
		TestSupport.mouse(d, MouseEvent.MOUSE_MOVED, TestSupport.word(head, "x"), 0);
		String[] names = { "documentTitle", "statusString", "documentBase", "currentLocation",
			"currentFrame", "parsingProgress", "scrollPosition", "entered", "moved", "exited" };
		for (int i = 0; i < names.length; i++)
			assertTrue(names[i], heard.contains(names[i]));
		// Releasing over the first link reports a click whose link, resolved against the page,
		// ends in /a.html.
		TestSupport.mouse(d, MouseEvent.MOUSE_RELEASED, TestSupport.word(head, "a"), 0);
		assertTrue(((String)heard.lastElement()).startsWith("clicked") && ((String)heard.lastElement()).endsWith("/a.html"));
		TestSupport.dispose(b);
	}

	@Test
	public void backgroundImageIsTiledAlsoWhenLoadedBeforeTheWindowShows() throws Exception {
		// Type 1 is BufferedImage.TYPE_INT_RGB.
		java.awt.image.BufferedImage tile = new java.awt.image.BufferedImage(8, 8, 1);
		// Fills all 64 pixels of the 8x8 tile with one colour.
		for (int i = 0; i < 64; i++) tile.setRGB(i % 8, i / 8, 0xdce6ff);
		java.io.File f = java.io.File.createTempFile("tile", ".png");
		f.deleteOnExit();
		javax.imageio.ImageIO.write(tile, "png", f);
		ICEBrowser w = window(TestSupport.page("<body background=\"" + f.toURI() + "\">text"));
		// Gives the background image time to load before the container is painted.
		Thread.sleep(500);
		java.awt.image.BufferedImage shown = new java.awt.image.BufferedImage(100, 100, 1);
		java.awt.Graphics g = shown.getGraphics();
		g.setClip(0, 0, 100, 100);
		TestSupport.container(w).paint(g);
		// The pixel at (90, 90) lies beyond the short text, so only the tiled background shows
		// there.
		assertEquals(0xdce6ff, shown.getRGB(90, 90) & 0xffffff);
	}

	@Test
	public void fontsBackgroundAndSizes() throws Exception {
		StringBuffer page = new StringBuffer();
		for (int i = 0; i < 60; i++) page.append("<p>word" + i);
		// Set before the window is made, so the new document picks it up; close resets it.
		Document.setDefaultBackground(Color.yellow);
		ICEBrowser w = window(TestSupport.page(page.toString()));
		Browser b = w.getBrowser();
		assertEquals(Color.yellow, TestSupport.container(b).getBackground());
		int h = TestSupport.word(TestSupport.boxes(TestSupport.container(b)), "word0").size().height;
		b.setProportionalFont(new Font("SansSerif", Font.PLAIN, 30));
		TestSupport.settle(w);
		// A 30-point proportional font must make the same word taller than before.
		assertTrue(TestSupport.word(TestSupport.boxes(TestSupport.container(b)), "word0").size().height > h);
		b.setFixedFont(new Font("Monospaced", Font.BOLD, 20));
		TestSupport.settle(w);
		assertEquals(20, b.getFixedFont().getSize());
		// The page must be taller than the viewport, so that scrolling to 120 stays in range.
		assertTrue(b.getDocumentSize().height > b.getViewportSize().height);
		b.setScrollPosition(0, 120);
		TestSupport.settle(w);
		assertEquals(120, b.getScrollPosition().y);
	}
}
