/*
 * Checks history and the page cache through a Browser, using local pages and small HTTP servers
 * whose handlers count requests, so a page served from the cache leaves its count unchanged.
 * History must keep a visit repeated in a row once, along with its scroll offset. tearDown sets
 * the cache size back to zero, as several tests raise it.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Reader;
import java.net.URL;
import org.junit.After;
import org.junit.Test;

/** Back, Forward, Reload and the page cache, through a Browser. */
public class HistoryCacheTest {

	private Browser b;

	@After
	public void tearDown() {
		b.setCacheSize(0);
		TestSupport.dispose(b);
	}

	private void go(String loc) throws Exception {
		b.gotoLocation(loc);
		TestSupport.settle(b);
	}

	private boolean shows(String text) throws Exception {
		return TestSupport.word(TestSupport.boxes(TestSupport.container(b)), text) != null;
	}

	@Test
	public void backAndForwardReturnAtScrollPosition() throws Exception {
		b = TestSupport.browser();
		String tall = "Tall";
		for (int i = 0; i < 100; i++) tall += "<p>line";
		String a = TestSupport.page(tall);
		go(a);
		go(a);
		// The offset is set after the last load of a, so Back must return to 300 and not to the
		// top.
		b.setScrollPosition(0, 300);
		TestSupport.settle(b);
		go(TestSupport.page("Second"));
		assertEquals(1, b.getBackHistory().size()); // a twice in a row is listed once
		b.goBack();
		TestSupport.settle(b);
		assertEquals(a, b.getCurrentLocation());
		assertEquals(300, b.getScrollPosition().y);
		b.goForward();
		TestSupport.settle(b);
		assertTrue(shows("Second"));
		b.goBack();
		TestSupport.settle(b);
		assertEquals(1, b.getForwardHistory().size());
		// Visiting Third after Back drops the Second waiting in Forward.
		go(TestSupport.page("Third"));
		assertTrue(b.getForwardHistory().isEmpty());
	}

	@Test
	public void reloadShowsChangedFile() throws Exception {
		b = TestSupport.browser();
		// Caching is on, yet Reload must reread the file rather than show the stored Old.
		b.setCacheSize(2);
		String loc = TestSupport.page("Old");
		go(loc);
		FileOutputStream out = new FileOutputStream(new File(new URL(loc).toURI()));
		out.write("New".getBytes());
		out.close();
		b.reload();
		TestSupport.settle(b);
		assertTrue(shows("New"));
	}

	@Test
	public void backAfterMalformedAddress() throws Exception {
		b = TestSupport.browser();
		go(TestSupport.page("First"));
		// The bad scheme shows an error page mentioning Malformed, and one Back leads to First
		// again.
		go("htp:/bad url");
		assertTrue(shows("Malformed"));
		b.goBack();
		TestSupport.settle(b);
		assertTrue(shows("First"));
	}

	@Test
	public void cacheKeepsTheMostRecentPages() throws Exception {
		final int[] hits = new int[128];
		HttpServer s = TestSupport.server();
		s.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				char c = ex.getRequestURI().getPath().charAt(1);
				hits[c]++;
				TestSupport.reply(ex, 200, "text/html", "<b>Page" + c + "</b>");
			}
		});
		try {
			b = TestSupport.browser();
			b.setCacheSize(2);
			go(TestSupport.url(s, "/A.html"));
			go(TestSupport.url(s, "/B.html"));
			// A is still cached, so no request is made, and its source comes back exactly as the
			// server sent it.
			go(TestSupport.url(s, "/A.html"));
			assertTrue(shows("PageA"));
			Reader r = b.getHTMLSource();
			char[] buf = new char[100];
			assertEquals("<b>PageA</b>", new String(buf, 0, r.read(buf)));
			assertEquals(1, hits['A']);
			go(TestSupport.url(s, "/C.html")); // A, the oldest, drops out
			// The cache held A and B; revisiting A did not make it newer, so C pushed A out and
			// this visit fetches A a second time.
			go(TestSupport.url(s, "/A.html"));
			assertEquals(2, hits['A']);
			// After clearCache, C is fetched again although it was just stored; with size 0, the
			// last visit to C is fetched a third time.
			b.clearCache();
			go(TestSupport.url(s, "/C.html"));
			assertEquals(2, hits['C']);
			go(TestSupport.url(s, "/A.html"));
			b.setCacheSize(0);
			go(TestSupport.url(s, "/C.html"));
			assertEquals(3, hits['C']);
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void pageStoppedHalfWayIsNotCached() throws Exception {
		// Only the first request is held after sending Half, until notified or for 5 s.
		final int[] hits = new int[1];
		final Object gate = new Object();
		HttpServer s = TestSupport.server();
		s.createContext("/S.html", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write("Half".getBytes());
				ex.getResponseBody().flush();
				if (hits[0]++ == 0)
					synchronized (gate) {
						try { gate.wait(5000); } catch (InterruptedException e) { }
					}
				ex.getResponseBody().write(" Whole".getBytes());
				ex.close();
			}
		});
		try {
			b = TestSupport.browser();
			b.setCacheSize(2);
			// Without settle, the load is still running when Other is visited, and that visit
			// stops it halfway.
			b.gotoLocation(TestSupport.url(s, "/S.html"));
			Thread.sleep(500);
			go(TestSupport.page("Other"));
			synchronized (gate) { gate.notify(); }
			Thread.sleep(500);
			// A second request, and Whole on screen, show that the partial copy was not kept in
			// the cache.
			go(TestSupport.url(s, "/S.html"));
			assertEquals(2, hits[0]);
			assertTrue(shows("Whole"));
		} finally {
			s.stop(0);
		}
	}
}
