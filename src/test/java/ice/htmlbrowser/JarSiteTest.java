package ice.htmlbrowser;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/** Sites in a JAR file, shown through jam: addresses, and the refused doc: protocol. */
public class JarSiteTest {

	private Browser b = TestSupport.browser();

	@After
	public void tearDown() {
		TestSupport.dispose(b);
	}

	private void go(String loc) throws Exception {
		b.gotoLocation(loc);
		TestSupport.settle(b);
	}

	private Box boxes() throws Exception {
		return TestSupport.boxes(TestSupport.container(b));
	}

	private static byte[] jar() throws Exception {
		ByteArrayOutputStream img = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", img);
		// Entries come in name, content pairs; text becomes bytes in the platform charset, and the
		// PNG bytes are written as they are.
		Object[] e = {"index.html", "Inside <img src=\"i.png\"> <a href=\"sub/two.html\">Go</a>",
			"sub/two.html", "Second", "other.html", "Other", "i.png", img.toByteArray()};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JarOutputStream j = new JarOutputStream(out);
		for (int i = 0; i < e.length; i += 2) {
			j.putNextEntry(new JarEntry((String)e[i]));
			j.write(e[i + 1] instanceof String ? ((String)e[i + 1]).getBytes() : (byte[])e[i + 1]);
		}
		j.close();
		return out.toByteArray();
	}

	@Test
	public void fileJarShowsIndexAndFollowsRelativeLinks() throws Exception {
		File f = File.createTempFile("site", ".jar");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(jar());
		out.close();
		go(f.toURI().toURL().toString());
		assertNotNull(TestSupport.word(boxes(), "Inside"));
		assertTrue(b.getCurrentLocation().startsWith("jam://"));
		Box i = boxes();
		while (!(i instanceof BoxImage)) i = i.getNext();
		// A width of 7 shows that i.png was read from inside the archive.
		assertEquals(7, i.size().width);
		// The address on the Go box is loaded with gotoLocation instead of a click.
		go(TestSupport.word(boxes(), "Go").getLink());
		assertNotNull(TestSupport.word(boxes(), "Second"));
	}

	@Test
	public void httpJarShowsTheEntryNamedAfterTheHash() throws Exception {
		final byte[] jar = jar();
		HttpServer s = TestSupport.server();
		s.createContext("/site.jar", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ex.sendResponseHeaders(200, jar.length);
				ex.getResponseBody().write(jar);
				ex.close();
			}
		});
		try {
			go(TestSupport.url(s, "/site.jar#other.html"));
			assertNotNull(TestSupport.word(boxes(), "Other"));
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void badEscapeInJamAddressIsReported() throws Exception {
		// G is not a hex digit, so %G1 is a bad escape.
		go("jam://%G1/index.html");
		assertNotNull(TestSupport.word(boxes(), "escape"));
	}

	@Test
	public void docLocationIsRefused() throws Exception {
		go("doc:/x.html");
		assertNotNull(TestSupport.word(boxes(), "supported"));
	}
}
