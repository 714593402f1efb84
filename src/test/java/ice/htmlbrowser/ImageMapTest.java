/*
 * Checks how image maps turn a point on a picture into a link: client-side areas of several
 * shapes, an ismap image whose link gets the click point appended, and an ImageMap built directly.
 * A listener records each link event as its ID, the last path segment of the link and its target
 * frame. mouse returns what one event caused.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;
import org.junit.Test;

public class ImageMapTest {

	/**
	 * A Vector, so toString gives the bracketed list that the assertions compare.
	 */
	private Vector events = new Vector();
	private DocContainer doc;
	private BoxImage img;

	private Browser load(String url) throws Exception {
		Browser b = TestSupport.browser();
		b.addMouseOverLinkListener(new MouseOverLinkListener() {
			public void mouseOverLinkEntered(MouseOverLinkEvent e) { add(e); }
			public void mouseOverLinkExited(MouseOverLinkEvent e) { add(e); }
			public void mouseOverLinkMoved(MouseOverLinkEvent e) { add(e); }
			public void mouseOverLinkClicked(MouseOverLinkEvent e) { add(e); }
		});
		b.gotoLocation(url);
		TestSupport.settle(b);
		doc = TestSupport.container(b);
		for (Box x = TestSupport.boxes(doc); x != null; x = x.getNext())
			if (x instanceof BoxImage) img = (BoxImage)x;
		return b;
	}

	private void add(MouseOverLinkEvent e) {
		String l = e.getLink();
		events.addElement(e.getID() + " " + l.substring(l.lastIndexOf('/') + 1) + " " + e.getTargetFrame());
	}

	/** A mouse event at x,y of the image; returns the link events it caused. */
	private String mouse(int id, int x, int y) {
		events.clear();
		Point p = doc.getScrollPosition();
		// Adding the image's location and subtracting the scroll offset turns the image-relative
		// x,y into container coordinates.
		doc.dispatchEvent(new MouseEvent(doc, id, 0, MouseEvent.BUTTON1_MASK,
			img.location().x - p.x + x, img.location().y - p.y + y, 1, false));
		return events.toString();
	}

	@Test
	public void clientSideMap() throws Exception {
		String a = TestSupport.page("<title>A</title>A page");
		Browser b = load(TestSupport.page("<img src=none.gif width=100 height=100 usemap=\"#m\">"
			+ "<map name=m><area shape=RECT coords=\"0,0,49,49\" href=\"" + a + "\" target=right>"
			+ "<area shape=circle coords=\"75,75,20\" href=b.html>"
			+ "<area coords=\"0,50,49,99\" nohref><area shape=poly coords=\"0,0,99,0,99,99\" href=p.html>"
			+ "</map>"));
		int M = MouseEvent.MOUSE_MOVED, R = MouseEvent.MOUSE_RELEASED;
		String page = a.substring(a.lastIndexOf('/') + 1);
		// The first area holding the point wins; areas with no target give the frame's own.
		assertEquals("[3 " + page + " right]", mouse(M, 10, 10));
		// (80,80) lies about 7 px from the circle's centre at (75,75), within its radius of 20.
		assertEquals("[2 b.html _top]", mouse(M, 80, 80));
		assertEquals("b.html", b.getStatusString().substring(b.getStatusString().lastIndexOf('/') + 1));
		// (90,10) is outside the rect and the circle but inside the triangle, where y is at most
		// x.
		assertEquals("[2 p.html _top]", mouse(M, 90, 10));
		// (10,60) falls in the nohref area, so the only event is one naming the previous link,
		// p.html.
		assertEquals("[4 p.html _top]", mouse(M, 10, 60));
		assertEquals("[]", mouse(R, 10, 60));
		// (60,97) is in no area: it is on the far side of the triangle's diagonal and about 27 px
		// from the circle's centre.
		assertEquals("[]", mouse(R, 60, 97));
		// A release in the rect reports two events and then loads a.
		assertEquals("[4 " + page + " right, 1 " + page + " right]", mouse(R, 5, 5));
		TestSupport.settle(b);
		assertEquals(a, b.getDocumentBase().toString());
		TestSupport.dispose(b);
	}

	@Test
	public void serverSideMap() throws Exception {
		HttpServer s = TestSupport.server();
		TestSupport.serve(s, "/map", "text/html", "<title>hit</title>hit");
		Browser b = load(TestSupport.page("<a href=\"" + TestSupport.url(s, "/map")
			+ "\"><img src=none.gif width=100 height=100 hspace=10 ismap></a>"));
		// The point within the picture, past the link's spacing of 11 and 1 px.
		mouse(MouseEvent.MOUSE_RELEASED, 41, 41);
		TestSupport.settle(b);
		// 41 minus 11 gives 30 and 41 minus 1 gives 40, hence ?30,40.
		assertEquals(TestSupport.url(s, "/map?30,40"), b.getDocumentBase().toString());
		assertNotNull(TestSupport.word(TestSupport.boxes(TestSupport.container(b)), "hit"));
		TestSupport.dispose(b);
		s.stop(0);
	}

	@Test
	public void defaultAreaAndBadCoords() {
		ImageMap m = new ImageMap(null);
		// An area short of numbers catches nothing; a default one catches the rest.
		m.addArea("rect", "0,0,x,9", "bad.html", null);
		m.addArea("Default", null, "d.html", null);
		assertTrue(m.findLink(5, 5, 10, 10));
		// The null target given to addArea comes back as _self.
		assertEquals("d.html _self", m.getLink() + " " + m.getLinkTargetFrame());
	}
}
