package ice.htmlbrowser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

/**
 * Shared by the tests: a browser in a window, pages on disk and on a local HTTP server, and the
 * boxes a page was laid out in.
 */
class TestSupport {

	/** A Browser in a visible 640x480 window. */
	static Browser browser() {
		Browser b = new Browser();
		Frame f = new Frame("test");
		f.add(b);
		f.setSize(640, 480);
		f.setVisible(true);
		return b;
	}

	static void dispose(Component c) {
		while (c != null && !(c instanceof Frame)) c = c.getParent();
		if (c != null) ((Frame)c).dispose();
	}

	/** Waits until parsing, images and the layout of every frame are done. */
	static void settle(Component root) throws Exception {
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			EventQueue.invokeAndWait(new Runnable() { public void run() { } });
			if (allDone(root)) break;
		}
		Thread.sleep(100);
		EventQueue.invokeAndWait(new Runnable() { public void run() { } });
	}

	private static boolean allDone(Component c) {
		if (c instanceof DocumentFrame) {
			DocumentFrame f = (DocumentFrame)c;
			if (!f.isParsingDone() || !f.isLayoutDone()) return false;
		}
		if (c instanceof Container) {
			Component[] cs = ((Container)c).getComponents();
			for (int i = 0; i < cs.length; i++)
				if (!allDone(cs[i])) return false;
		}
		return true;
	}

	/** Shows html in b and gives the head of its box list once it is laid out. */
	static Box show(Browser b, String html) throws Exception {
		b.parseHTMLString(html);
		settle(b);
		return boxes(container(b));
	}

	/** The first DocContainer under root, depth first, or null. */
	static DocContainer container(Component root) {
		if (root instanceof DocContainer) return (DocContainer)root;
		if (root instanceof Container) {
			Component[] cs = ((Container)root).getComponents();
			for (int i = 0; i < cs.length; i++) {
				DocContainer d = container(cs[i]);
				if (d != null) return d;
			}
		}
		return null;
	}

	/** The head of a container's box list. */
	static Box boxes(DocContainer doc) throws Exception {
		Field f = DocContainer.class.getDeclaredField("boxListHead");
		f.setAccessible(true);
		return (Box)f.get(doc);
	}

	/** The first word box from head on whose text, trimmed, is text; null when there is none. */
	static BoxWord word(Box head, String text) {
		for (Box b = head; b != null; b = b.getNext())
			if (b instanceof BoxWord && ((BoxWord)b).getSelectedText().trim().equals(text))
				return (BoxWord)b;
		return null;
	}

	/** A private field of o, by name, from its class or a superclass. */
	static Object field(Object o, String name) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) { }
		}
		throw new NoSuchFieldException(name);
	}

	/** Sends a mouse event to the container, a few pixels into the box, on the AWT thread. */
	static void mouse(final DocContainer d, final int id, Box b, final int modifiers) throws Exception {
		java.awt.Point s = d.getScrollPosition();
		final int x = b.location().x + 3 - s.x, y = b.location().y + 3 - s.y;
		EventQueue.invokeAndWait(new Runnable() { public void run() {
			d.dispatchEvent(new java.awt.event.MouseEvent(d, id, System.currentTimeMillis(),
				modifiers, x, y, 1, false));
		} });
	}

	/** A file holding html, as a file: URL string. */
	static String page(String html) throws Exception {
		File f = File.createTempFile("page", ".html");
		f.deleteOnExit();
		OutputStream out = new FileOutputStream(f);
		out.write(html.getBytes("UTF-8"));
		out.close();
		return f.toURI().toURL().toString();
	}

	/** An HTTP server on 127.0.0.1 at a free port; add contexts, then start it. */
	static HttpServer server() throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.start();
		return s;
	}

	static String url(HttpServer s, String path) {
		return "http://127.0.0.1:" + s.getAddress().getPort() + path;
	}

	/** Serves body at path with the given content type. */
	static void serve(HttpServer s, String path, final String type, final String body) {
		s.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				reply(ex, 200, type, body);
			}
		});
	}

	static void reply(HttpExchange ex, int code, String type, String body) throws java.io.IOException {
		byte[] b = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
