/*
 * Runs one HTTP server for the class whose handler records each request and answers by path: a
 * redirect that sets a cookie, 401 and 404 replies, generated GIFs, a binary file, and otherwise a
 * small page with a relative link and image, setting a cookie for paths under /c/set. Each test
 * loads pages in a new Browser, then reads the recorded headers and bodies back or inspects what
 * the page shows. Cookie handling is a static switch on Document, so close turns it back on.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.FileDialog;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Hashtable;
import javax.imageio.ImageIO;
import org.junit.*;

/** Pages over HTTP: redirects, Referer, error pages, cookies, downloads and image locations. */
public class LoadingTest {

	static HttpServer srv;
	/** Path → headers of the last request for it; path + " body" → method and body of each. */
	static Hashtable seen = new Hashtable();
	Browser b;

	@BeforeClass
	public static void start() throws Exception {
		// The AWT file dialog takes Robot keys under Xvfb; the GTK one gets no focus there.
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
		srv = TestSupport.server();
		srv.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String p = ex.getRequestURI().getPath();
				// seen is shared by all tests and written from the server's thread; Hashtable is
				// synchronized, and a later request to a path replaces its stored headers.
				seen.put(p, ex.getRequestHeaders());
				Object old = seen.get(p + " body");
				// Entries for one path are joined with |, so each request stays listed; a single
				// POST, for example, gives POST q=a+b.
				seen.put(p + " body", (old == null ? "" : old + "|") + ex.getRequestMethod() + " "
					+ new String(ex.getRequestBody().readAllBytes()));
				Headers h = ex.getResponseHeaders();
				if (p.equals("/redir")) {
					h.set("Location", "/d/final.html");
					// Path=/d limits the cookie to /d, so it goes with the request for
					// /d/final.html.
					h.add("Set-Cookie", "r=1; Path=/d");
					send(ex, 302, "text/html", new byte[0]);
				} else if (p.equals("/auth")) {
					send(ex, 401, "text/html", new byte[0]);
				} else if (p.equals("/missing")) {
					send(ex, 404, "text/html", new byte[0]);
				} else if (p.endsWith(".gif")) {
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					ImageIO.write(new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB), "gif", o);
					send(ex, 200, "image/gif", o.toByteArray());
				} else if (p.endsWith(".bin")) {
					send(ex, 200, "application/octet-stream", "BYTES".getBytes());
				} else {
					if (p.startsWith("/c/set"))
						h.add("Set-Cookie", p.substring(6) + "=1");
					// Relative names resolve against the page's folder, so after the redirect
					// pic.gif is requested as /d/pic.gif.
					send(ex, 200, "text/html", "<a href=next.html>next</a> <img src=pic.gif>".getBytes());
				}
			}
		});
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// A length of -1 sends no body, while 0 would announce a chunked body.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	@AfterClass
	public static void stop() {
		srv.stop(0);
	}

	@Before
	public void open() {
		b = TestSupport.browser();
	}

	@After
	public void close() {
		TestSupport.dispose(b);
		Document.setCookieEnabled(true);
	}

	void go(String loc) throws Exception {
		b.gotoLocation(loc.startsWith("/") ? TestSupport.url(srv, loc) : loc);
		TestSupport.settle(b);
	}

	boolean shows(String word) throws Exception {
		return TestSupport.word(TestSupport.boxes(TestSupport.container(b)), word) != null;
	}

	String header(String path, String name) {
		// Reads the headers of the last request for the path; a path never requested throws a
		// NullPointerException.
		return ((Headers)seen.get(path)).getFirst(name);
	}

	@Test
	public void redirectRefererAndAgent() throws Exception {
		go("/p1.html");
		go("/redir");
		String fin = TestSupport.url(srv, "/d/final.html");
		assertEquals(fin, b.getCurrentLocation());
		// The Referer of the redirect, and of the page it leads to, is p1.html, the page shown
		// before.
		assertEquals(TestSupport.url(srv, "/p1.html"), header("/redir", "Referer"));
		assertEquals(TestSupport.url(srv, "/p1.html"), header("/d/final.html", "Referer"));
		assertEquals("r=1", header("/d/final.html", "Cookie"));
		assertTrue(header("/redir", "User-Agent").startsWith(System.getProperty("http.agent")));
		assertNotNull(seen.get("/d/pic.gif"));
		// next.html resolves against final.html, and the third argument is sent as a form-encoded
		// POST body.
		b.gotoLocation("next.html", "_top", "q=a+b");
		TestSupport.settle(b);
		assertEquals(fin, header("/d/next.html", "Referer"));
		assertEquals("POST q=a+b", seen.get("/d/next.html body"));
		assertEquals("application/x-www-form-urlencoded", header("/d/next.html", "Content-Type"));
	}

	@Test
	public void errorPages() throws Exception {
		go("not-a-url");
		assertTrue(shows("Malformed"));
		// The .invalid domain is reserved and never resolves.
		go("http://nohost.invalid/");
		assertTrue(shows("Unknown"));
		// Port 0 picks a free port; once the socket is closed nothing listens there, so the
		// connection is refused.
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		s.close();
		go("http://127.0.0.1:" + s.getLocalPort() + "/");
		assertTrue(shows("Cannot") && shows("refused"));
		go("/missing");
		assertTrue(shows("Cannot") && shows("404"));
		go("/auth");
		assertTrue(shows("401") && shows("password,"));
	}

	@Test
	public void cookies() throws Exception {
		go("/c/setn");
		go("/c/check");
		assertEquals("n=1", header("/c/check", "Cookie"));
		// The cookie was set without a Path, so it belongs to /c and goes to /c/check but not to
		// /x/check.
		go("/x/check");
		assertNull(header("/x/check", "Cookie"));
		// With cookies off, no Cookie header is sent, not even n.
		Document.setCookieEnabled(false);
		go("/c/setm");
		go("/c/check");
		assertNull(header("/c/check", "Cookie"));
		Document.setCookieEnabled(true);
		// Writing the cookies out, replacing the loader's store with an empty one and reading them
		// back must restore n=1.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		Document.writeCookies(out);
		out.close();
		BrowserURLLoader.cookies = new CookieSupport();
		Document.readCookies(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		go("/c/check2");
		assertEquals("n=1", header("/c/check2", "Cookie"));
	}

	/** Waits for the file dialog of a download; checks its preset name. */
	FileDialog dialog(String name) throws Exception {
		// Polls every 100 ms for up to about 10 s, then waits 300 ms more before checking the
		// preset name.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			Window[] w = Window.getWindows();
			for (int j = 0; j < w.length; j++)
				if (w[j] instanceof FileDialog && w[j].isShowing()) {
					Thread.sleep(300);
					assertEquals(name, ((FileDialog)w[j]).getFile());
					return (FileDialog)w[j];
				}
		}
		throw new AssertionError("no file dialog");
	}

	static void key(Robot r, int k) {
		r.keyPress(k);
		r.keyRelease(k);
	}

	@Test
	public void download() throws Exception {
		File f = new File("/tmp/loading" + System.nanoTime() + ".bin");
		f.deleteOnExit();
		Robot r = new Robot();
		r.setAutoDelay(10);
		b.gotoLocation(TestSupport.url(srv, "/f/data.bin"));
		dialog("data.bin");
		// End and then eight Backspaces erase data.bin, which has eight characters, so the typed
		// path replaces it.
		key(r, KeyEvent.VK_END);
		for (int i = 0; i < 8; i++)
			key(r, KeyEvent.VK_BACK_SPACE);
		String path = f.getPath();
		for (int i = 0; i < path.length(); i++)
			key(r, KeyEvent.getExtendedKeyCodeForChar(path.charAt(i)));
		key(r, KeyEvent.VK_ENTER);
		TestSupport.settle(b);
		assertEquals("BYTES", new String(Files.readAllBytes(f.toPath())));
		assertTrue(shows("complete"));
		b.gotoLocation(TestSupport.url(srv, "/f/more.bin"));
		dialog("more.bin");
		// Escape cancels the dialog, and the page then shows a message containing Could.
		key(r, KeyEvent.VK_ESCAPE);
		TestSupport.settle(b);
		assertTrue(shows("Could"));
	}

	@Test
	public void imageLocation() throws Exception {
		go("/i/p.gif");
		for (Box x = TestSupport.boxes(TestSupport.container(b)); x != null; x = x.getNext())
			if (x instanceof BoxImage) {
				assertEquals(50, x.size().width);
				// Hidden and shown again, the picture is painted, not the empty frame
				((BoxImage)x).activeHide();
				((BoxImage)x).activeShow();
				BufferedImage im = new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics g = im.getGraphics();
				g.setColor(java.awt.Color.white);
				g.fillRect(0, 0, 50, 40);
				x.paint(g);
				// The generated GIF is black, so after painting over white the centre pixel must
				// read 0.
				assertEquals(0, im.getRGB(25, 20) & 0xffffff);
				return;
			}
		fail("no image");
	}
}
