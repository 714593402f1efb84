/*
 * Loads pages holding the applet built from SRC into one shared Browser and checks how the browser
 * runs it, mostly through the status line the applet writes. setUp compiles SRC once, copies both
 * class files into each folder and into j/t.jar, and serves that folder tree. Each test points its
 * page at its own codebase and expects the counts to begin at 101. load and go navigate and wait
 * for the browser to settle, and expect polls because the applet reports from its own start().
 */
package ice.htmlbrowser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Applets compiled from SRC when the tests start, served by a local server from the folders a, g,
 * r, s (classes) and j (a jar).
 */
public class AppletTest {

	/**
	 * Shows param p and its inits, destroys, starts (kept in T$C, a class it loads when it runs);
	 * with param f, what it may not do.
	 */
	static final String SRC = "import java.net.URL;\n"
		+ "public class T extends java.applet.Applet {\n"
		+ "static class C { static int i, d, s; }\n"
		+ "public void init() { C.i++; add(new java.awt.TextField(5)); add(new java.awt.Button(\"b\")); }\n"
		+ "public void destroy() { C.d++; }\n"
		+ "public void start() {\n"
		+ " String m = getParameter(\"p\") + \" \" + C.i + C.d + ++C.s, f = getParameter(\"f\");\n"
		+ " for (int k = 0; f != null && k < 4; k++) m += \" \" + t(k, f);\n"
		+ " showStatus(m);\n"
		+ " if (getParameter(\"go\") != null) t(4, null);\n"
		+ "}\n"
		+ "String t(int k, String f) {\n"
		+ " try {\n"
		+ "  URL u = getCodeBase();\n"
		+ "  if (k == 0) System.exit(1);\n"
		+ "  if (k == 1) new java.io.FileInputStream(f).close();\n"
		+ "  if (k == 3) u = new URL(\"http://localhost:\" + u.getPort() + \"/\");\n"
		+ "  if (k == 4) getAppletContext().showDocument(new URL(u, \"/b.html\"));\n"
		+ "  else new URL(u, \"/b.html\").openStream().close();\n"
		+ "  return \"ok\";\n"
		+ " } catch (Exception e) { return e.getClass().getSimpleName(); }\n"
		+ "}}\n";

	static File dir;
	static HttpServer server;
	static Browser browser;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("applets").toFile();
		File src = new File(dir, "T.java");
		Files.write(src.toPath(), SRC.getBytes());
		// The compiler run with null streams writes to the console and returns 0 on success, so
		// setUp stops here if SRC does not compile; both T.class and T$C.class land directly in
		// dir.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"-nowarn", "-d", dir.getPath(), src.getPath()));
		String[] folders = {"a", "g", "r", "s", "j"}, classes = {"T.class", "T$C.class"};
		for (int i = 0; i < folders.length; i++)
			new File(dir, folders[i]).mkdir();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "j/t.jar")));
		for (int c = 0; c < 2; c++) {
			byte[] b = Files.readAllBytes(new File(dir, classes[c]).toPath());
			// Only the first four folders get loose class files (i < 4); folder j holds them only
			// inside t.jar.
			for (int i = 0; i < 4; i++)
				Files.write(new File(dir, folders[i] + "/" + classes[c]).toPath(), b);
			jar.putNextEntry(new JarEntry(classes[c]));
			jar.write(b);
		}
		jar.close();

		server = TestSupport.server();
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// The request path maps straight under dir, so /a/T.class is dir/a/T.class;
				// anything that is not a file gets 404 with no body (-1).
				File f = new File(dir, ex.getRequestURI().getPath());
				if (!f.isFile()) {
					ex.sendResponseHeaders(404, -1);
				} else {
					byte[] b = Files.readAllBytes(f.toPath());
					ex.sendResponseHeaders(200, b.length);
					ex.getResponseBody().write(b);
				}
				ex.close();
			}
		});
		// b.html is served on its own path; it is the target of the applet's showDocument and
		// openStream calls.
		TestSupport.serve(server, "/b.html", "text/html", "<p>page b");
		browser = TestSupport.browser();
	}

	@AfterClass
	public static void tearDown() {
		TestSupport.dispose(browser);
		server.stop(0);
	}

	/** Serves a page with an applet of 50x20 px, param p and more, and shows it. */
	static String load(String name, String attrs, String p, String more) throws Exception {
		TestSupport.serve(server, "/" + name, "text/html", "<p>x <applet " + attrs
			+ " width=50 height=20><param name=p value=" + p + ">" + more + "</applet>");
		String url = TestSupport.url(server, "/" + name);
		go(url);
		return url;
	}

	static void go(String url) throws Exception {
		browser.gotoLocation(url);
		TestSupport.settle(browser);
	}

	/** Waits up to 5 s for the status line (or the location) to be want. */
	static void expect(String want, boolean location) throws Exception {
		String s = null;
		// 100 polls 50 ms apart make the 5 s; on timeout the last value read goes to assertEquals,
		// so the failure shows it.
		for (int i = 0; i < 100; i++) {
			s = location ? browser.getCurrentLocation() : browser.getStatusString();
			if (want.equals(s))
				break;
			Thread.sleep(50);
		}
		assertEquals(want, s);
	}

	@Test
	public void runsFromFolderAndJarWithParams() throws Exception {
		load("a.html", "code=T.class codebase=a", "folder", "");
		// 101 reads as one init, no destroy, one start.
		expect("folder 101", false);
		assertEquals("T", TestSupport.container(browser).getComponent(0).getClass().getName());
		assertEquals(50, TestSupport.container(browser).getComponent(0).getWidth());
		// Component 1 of the applet is its Button; a positive width shows the applet's own
		// contents were laid out.
		assertTrue(((Container)TestSupport.container(browser).getComponent(0)).getComponent(1).getWidth() > 0);
		// Here the classes can come only from t.jar, since folder j has no loose class files.
		load("j.html", "code=T archive=t.jar codebase=j/", "jar", "");
		expect("jar 101", false);
	}

	@Test
	public void showDocumentOpensThePage() throws Exception {
		load("g.html", "code=T codebase=g", "go", "<param name=go value=1>");
		// Param go makes start() call showDocument for /b.html, so the browser's location changes
		// rather than the status line.
		expect(TestSupport.url(server, "/b.html"), true);
	}

	@Test
	public void reloadStartsAnewAndBackFindsItAsItWas() throws Exception {
		load("r.html", "code=T codebase=r", "r", "");
		expect("r 101", false);
		browser.reload();
		TestSupport.settle(browser);
		// 212: reload destroyed the applet and inited a new one, and the static counters in T$C
		// carried over.
		expect("r 212", false);
		go(TestSupport.url(server, "/b.html"));
		browser.goBack();
		TestSupport.settle(browser);
		// 213: going back ran start() again with no new init or destroy, so the applet came back
		// as it was.
		expect("r 213", false);
	}

	@Test
	public void appletMayNotExitReadOrConnectElsewhere() throws Exception {
		// The refusals below depend on the browser's own security manager being installed.
		assertTrue(System.getSecurityManager() instanceof BrowserSecurityManager);
		File secret = File.createTempFile("secret", ".txt");
		secret.deleteOnExit();
		load("s.html", "code=T codebase=s", "s", "<param name=f value=\"" + secret + "\">");
		// The four results follow t(0..3): exiting, reading the temp file and connecting to the
		// same port under the name localhost are refused, while reading b.html from the code base
		// is allowed.
		expect("s 101 SecurityException SecurityException ok SecurityException", false);
		go(TestSupport.url(server, "/b.html"));
		// After those refusals the browser still loads and lays out another page.
		assertNotNull(TestSupport.word(TestSupport.boxes(TestSupport.container(browser)), "b"));
	}

	@Test
	public void appletFromALocalFolderLoadsItsClassesThere() throws Exception {
		// A file: codebase made from folder a, so the classes come from disk rather than from the
		// server.
		go(TestSupport.page("<applet code=T codebase=\"" + new File(dir, "a").toURI()
			+ "\" width=50 height=20><param name=p value=local></applet>"));
		expect("local 101", false);
	}

	@Test
	public void missingClassLeavesAnEmptyFrame() throws Exception {
		// What the status line shows last: the message, not the parser's progress.
		final String[] last = new String[1];
		PropertyChangeListener l = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (e.getPropertyName().equals("statusString") || e.getPropertyName().equals("parsingProgress"))
					last[0] = (String)e.getNewValue();
			}
		};
		browser.addPropertyChangeListener(l);
		load("m.html", "code=Missing", "m", "");
		browser.removePropertyChangeListener(l);
		// code=Missing matches no file, so loading the class fails.
		assertTrue(last[0].startsWith("Applet Missing can't be loaded"));
		Box b = TestSupport.boxes(TestSupport.container(browser));
		// The loop walks the box chain to the applet's box, which keeps the 50 px width from the
		// tag although nothing runs in it.
		while (!(b instanceof BoxApplet))
			b = b.getNext();
		assertEquals(50, b.size().width);
	}
}
