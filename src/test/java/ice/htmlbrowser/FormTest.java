/*
 * Each test serves a one-page form from /f on a fresh local server, fills or clicks its AWT fields
 * and checks the one request a submit sends. open writes the page, records requests to /s and to
 * /f with a query in got, and opens /f in a new Browser. nth finds fields by exact class and
 * position, press fires a button's action, and request waits for the single recorded submit. Field
 * changes and presses run on the event thread through invokeAndWait.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.List;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;

/**
 * Forms loaded into a Browser from a local server that records what a submit sends.
 */
public class FormTest {

	/**
	 * The order of fields fixes the nth indexes: TextFields t then p; Checkboxes c, d, r=x, r=y,
	 * q; Buttons B, R, Go, No.
	 */
	static final String FIELDS = "<input name=t value=a> <input type=password name=p value=b>"
		+ " <input type=checkbox name=c value=1 checked> <input type=checkbox name=d>"
		+ " <input type=radio name=r value=x checked> <input type=radio name=r value=y>"
		+ " <select name=s><option>o1<option selected value=v2>o2</select>"
		+ " <select name=m size=3 multiple><option>m1<option selected>m2<option selected>m3</select>"
		+ " <textarea name=ta>l1\nl2</textarea> <input type=hidden name=h value=hv>"
		+ " <input type=radio name=q value=1>"
		+ " <input type=button name=b value=B> <input type=reset value=R>"
		+ " <input type=submit name=go value=Go> <input type=submit name=no value=No>";
	/**
	 * The data for the defaults: unchecked d and q, the plain button, the reset and the unpressed
	 * No send nothing; s sends its option's value v2, m both selected items, and the textarea's
	 * newline goes as CR LF (%0D%0A).
	 */
	static final String SENT = "t=a&p=b&c=1&r=x&s=v2&m=m2&m=m3&ta=l1%0D%0Al2&h=hv&go=Go";

	HttpServer server;
	Browser browser;
	DocContainer doc;
	/**
	 * Filled on the server's threads and read by the test thread; Vector's methods are
	 * synchronized.
	 */
	Vector got = new Vector();

	void open(String form) throws Exception {
		// The </form> is appended to every page, also when form has no opening form tag.
		final String html = "<html><body>" + form + "</form></body></html>";
		server = TestSupport.server();
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String uri = ex.getRequestURI().toString();
				// Only submits are recorded: loading the page itself asks for the bare /f, which
				// does not match /f?.
				if (uri.startsWith("/s") || uri.startsWith("/f?"))
					got.addElement(ex.getRequestMethod() + " " + uri + " "
						+ new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
				// Only the exact path /f returns the form; every other request gets the text ok.
				TestSupport.reply(ex, 200, "text/html", uri.equals("/f") ? html : "ok");
			}
		});
		browser = TestSupport.browser();
		browser.gotoLocation(TestSupport.url(server, "/f"));
		TestSupport.settle(browser);
		doc = TestSupport.container(browser);
	}

	@After
	public void close() {
		if (server != null) server.stop(0);
		TestSupport.dispose(browser);
	}

	/** The n-th component of exactly class k in the page. */
	Component nth(Class k, int n) {
		Component[] cs = doc.getComponents();
		for (int i = 0; i < cs.length; i++)
			if (cs[i].getClass() == k && n-- == 0) return cs[i];
		return null;
	}

	/** Presses the n-th button: 0 B, 1 R, 2 Go, 3 No. */
	void press(int n) {
		Button b = (Button)nth(Button.class, n);
		b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
	}

	String request() throws Exception {
		// Waits up to 5 s for a first request, then 200 ms more so that a stray second one would
		// fail the size check.
		for (int i = 0; i < 100 && got.isEmpty(); i++) Thread.sleep(50);
		Thread.sleep(200);
		assertEquals(1, got.size());
		return (String)got.elementAt(0);
	}

	@Test
	public void getSendsEveryFieldAndOnlyThePressedSubmit() throws Exception {
		open("<form action=/s>" + FIELDS);
		assertEquals('*', ((TextField)nth(TextField.class, 1)).getEchoChar());
		EventQueue.invokeAndWait(new Runnable() { public void run() {
			((TextField)nth(TextField.class, 0)).setText("x y");
			((Checkbox)nth(Checkbox.class, 1)).setState(true);
			((Checkbox)nth(Checkbox.class, 3)).setState(true);
			press(2);
		}});
		// x y is encoded as x+y; d has no value so it sends on; Checkbox 3 is the radio r=y, which
		// replaces r=x. A GET body is empty, hence the trailing space.
		assertEquals("GET /s?t=x+y&p=b&c=1&d=on&r=y&s=v2&m=m2&m=m3&ta=l1%0D%0Al2&h=hv&go=Go ",
			request());
	}

	@Test
	public void postSendsTheSameAsTheBody() throws Exception {
		open("<form action=/s method=post>" + FIELDS);
		EventQueue.invokeAndWait(new Runnable() { public void run() { press(2); }});
		// The POST URL carries no query; the same pairs travel as the body.
		assertEquals("POST /s " + SENT, request());
	}

	@Test
	public void imageSendsThePointClicked() throws Exception {
		open("<form action=/s><input type=image name=i src=/i.gif width=20 height=20>");
		Box b = TestSupport.boxes(doc);
		while (!(b instanceof BoxInputImage)) b = b.getNext();
		// Where the image shows in the window: its place less the scroll offset.
		final int x = b.location().x - doc.getScrollPosition().x + 3, y = b.location().y - doc.getScrollPosition().y + 4;
		EventQueue.invokeAndWait(new Runnable() { public void run() {
			doc.mousePressed(new MouseEvent(doc, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_MASK, x, y, 1, false));
			doc.mouseReleased(new MouseEvent(doc, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1_MASK, x, y, 1, false));
		}});
		// Only the image is in the form, so it sends just its name with .x and .y, the click's
		// offsets inside it.
		assertEquals("GET /s?i.x=3&i.y=4 ", request());
	}

	@Test
	public void noActionSendsToThePageItself() throws Exception {
		open("<input name=self value=me><input type=submit>");
		// The submit is the only Button here; having no name it adds nothing to the query, which
		// goes to the page's own address /f.
		EventQueue.invokeAndWait(new Runnable() { public void run() { press(0); }});
		assertEquals("GET /f?self=me ", request());
	}

	@Test
	public void resetPutsEveryFieldBack() throws Exception {
		open("<form action=/s>" + FIELDS);
		EventQueue.invokeAndWait(new Runnable() { public void run() {
			((TextField)nth(TextField.class, 0)).setText("z");
			((TextField)nth(TextField.class, 1)).setText("z");
			((Checkbox)nth(Checkbox.class, 0)).setState(false);
			((Checkbox)nth(Checkbox.class, 1)).setState(true);
			((Checkbox)nth(Checkbox.class, 3)).setState(true);
			((Checkbox)nth(Checkbox.class, 4)).setState(true);
			((FormChoice)nth(FormChoice.class, 0)).select(0);
			((List)nth(List.class, 0)).select(0);
			((TextArea)nth(TextArea.class, 0)).setText("z");
			// Reset must undo every change above, so Go then sends exactly SENT.
			press(1);
			press(2);
		}});
		assertEquals("GET /s?" + SENT + " ", request());
	}

	@Test
	public void selectWithoutSizeDropsDownAList() throws Exception {
		open("<form action=/s>" + FIELDS);
		// The select with size 3 is a List holding all three options, while s has no size and
		// became a FormChoice labelled with its selected option.
		assertEquals(3, ((List)nth(List.class, 0)).getItemCount());
		final FormChoice c = (FormChoice)nth(FormChoice.class, 0);
		assertEquals("o2", c.getLabel());
		EventQueue.invokeAndWait(new Runnable() { public void run() {
			c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ""));
		}});
		Window w = null;
		Window[] ws = Window.getWindows();
		for (int i = 0; i < ws.length; i++)
			if (ws[i] instanceof WindowChoice && ws[i].isShowing()) w = ws[i];
		// The drop-down window's top sits at the button's bottom edge on screen.
		assertEquals(c.getLocationOnScreen().y + c.getHeight(), w.getLocationOnScreen().y);
		final List l = (List)w.getComponent(0);
		// The list fills the whole drop-down.
		assertEquals(w.getSize(), l.getSize());
		EventQueue.invokeAndWait(new Runnable() { public void run() {
			l.select(0);
			l.dispatchEvent(new ItemEvent(l, ItemEvent.ITEM_STATE_CHANGED, "o1", ItemEvent.SELECTED));
		}});
		assertEquals("o1", c.getLabel());
		// Choosing an item sets the label and closes the window.
		assertFalse(w.isShowing());
		// A press on the button closes the open list, and the action of that click opens none
		EventQueue.invokeAndWait(new Runnable() { public void run() {
			c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ""));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
			c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ""));
		}});
		ws = Window.getWindows();
		for (int i = 0; i < ws.length; i++)
			assertFalse(ws[i] instanceof WindowChoice && ws[i].isShowing());
	}
}
