/*
 * Prints a browser's document into an ImagePrintJob, whose pages vector the tests read as one
 * BufferedImage per page. They check where pages break, at table rows and between text lines, and
 * the colours on the paper from text, an image and form controls. They also cover Cancel from the
 * print dialog, and printing from an ICEBrowser when no print service exists. longPage builds a
 * long document with a red PNG written to a temp file. dialog and child find the PrintDialog and
 * its widgets among the open windows. Each test makes and disposes its own browser.
 */
package ice.htmlbrowser;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;

public class PrintTest {

	/** A browser showing sixty numbered paragraphs, then a red 40x40 image and two controls. */
	private static Browser longPage() throws Exception {
		// A 40x40 image filled red gives exactly 1600 pixels of 0xff0000, the count
		// printsEveryPage expects.
		BufferedImage red = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		Graphics g = red.getGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 40, 40);
		File f = File.createTempFile("red", ".png");
		f.deleteOnExit();
		ImageIO.write(red, "png", f);
		String s = "";
		// Sixty paragraphs make the document longer than one printed page.
		for (int i = 1; i <= 60; i++) s += "<p>Line " + i;
		Browser b = TestSupport.browser();
		// The form adds a submit button and a text field, the controls whose grey borders
		// printsEveryPage counts.
		b.gotoLocation(TestSupport.page(s + "<p><img src=\"" + f.toURI() + "\"><form><input type=submit><input value=x></form>"));
		TestSupport.settle(b);
		return b;
	}

	/** The print dialog made last. */
	private static PrintDialog dialog() {
		Window[] w = Window.getWindows();
		// Scans from the end of the window list and returns null when no PrintDialog exists.
		for (int i = w.length - 1; i >= 0; i--)
			if (w[i] instanceof PrintDialog) return (PrintDialog)w[i];
		return null;
	}

	/**
	 * Depth-first search for the first component that is an instance of k, descending into nested
	 * containers; returns null when there is none.
	 */
	private static Component child(Container c, Class k) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (k.isInstance(cs[i])) return cs[i];
			if (cs[i] instanceof Container && child((Container)cs[i], k) != null)
				return child((Container)cs[i], k);
		}
		return null;
	}

	@Test
	public void aLongTableBreaksBetweenRows() throws Exception {
		String s = "<table border=1>";
		// Eighty rows make the table longer than a 700-pixel page.
		for (int i = 1; i <= 80; i++) s += "<tr><td>Row " + i;
		Browser b = TestSupport.browser();
		Box t = TestSupport.show(b, s + "</table>");
		DocContainer d = TestSupport.container(b);
		while (!(t instanceof BoxTable)) t = t.getNext();
		// rowCoord offsets are relative to the table's top, so the loop below adds the table's y
		// to compare them with the document-coordinate break.
		int[] rows = (int[])TestSupport.field(t, "rowCoord");
		// The break must land on a row boundary and in (350, 700): not inside a row, and not so
		// early that half the page is wasted.
		int cut = d.findPageBreak(0, 700);
		boolean atRow = false;
		// Starts at 1, so the table's top edge does not count as a row boundary.
		for (int i = 1; i < rows.length; i++) atRow |= cut == rows[i] + t.location().y;
		assertTrue(atRow && cut > 350 && cut < 700);
		ImagePrintJob job = new ImagePrintJob();
		b.printDoc(job, true);
		assertTrue(job.pages.size() >= 2);
		TestSupport.dispose(b);
	}

	@Test
	public void printsEveryPage() throws Exception {
		Browser b = longPage();
		ImagePrintJob job = new ImagePrintJob();
		b.printDoc(job, true);
		assertTrue(job.ended);
		// Text is black, the image red; the controls' grey borders are neither.
		int red = 0, grey = 0;
		for (int i = 0; i < job.pages.size(); i++) {
			BufferedImage p = (BufferedImage)job.pages.elementAt(i);
			int ink = 0;
			for (int x = 0; x < p.getWidth(); x++)
				for (int y = 0; y < p.getHeight(); y++) {
					// Masks off alpha so only RGB is compared.
					int rgb = p.getRGB(x, y) & 0xffffff;
					if (rgb != 0xffffff) ink++;
					if (rgb == 0xff0000) red++;
					else if (rgb != 0 && rgb != 0xffffff) grey++;
				}
			// On white paper, whatever background the job's Graphics has.
			assertTrue("page " + i, ink > 200 && ink < p.getWidth() * p.getHeight() / 4);
		}
		// Exactly 1600 means the image was printed once, at full size, with every pixel pure red.
		assertEquals(1600, red);
		assertTrue(grey > 200);
		PrintDialog d = dialog();
		// When printing ends the dialog is hidden, and its label reports completion.
		assertFalse(d.isShowing());
		assertEquals("Printing completed", ((Label)child(d, Label.class)).getText());
		TestSupport.dispose(b);
	}

	@Test
	public void noLineIsCutAtAPageBreak() throws Exception {
		String s = "";
		// 110 lines joined by <br>, more than fit on one page.
		for (int i = 1; i <= 110; i++) s += "Line " + i + "<br>";
		Browser b = TestSupport.browser();
		TestSupport.show(b, s);
		ImagePrintJob job = new ImagePrintJob();
		b.printDoc(job, true);
		// Each line is one band of rows with ink; a line cut at a break would be two.
		int bands = 0;
		for (int i = 0; i < job.pages.size(); i++) {
			BufferedImage p = (BufferedImage)job.pages.elementAt(i);
			boolean inked = false;
			for (int y = 0; y < p.getHeight(); y++) {
				boolean row = false;
				// A pixel row is inked if any pixel in it is not white; the scan stops at the
				// first such pixel.
				for (int x = 0; x < p.getWidth() && !row; x++) row = (p.getRGB(x, y) & 0xffffff) != 0xffffff;
				// A band starts at an inked row after a blank one. inked restarts as false on each
				// page, so a line split over two pages counts twice.
				if (row && !inked) bands++;
				inked = row;
			}
		}
		assertEquals(110, bands);
		TestSupport.dispose(b);
	}

	@Test
	public void cancelStopsBeforeNextPage() throws Exception {
		Browser b = longPage();
		ImagePrintJob job = new ImagePrintJob() {
			// Each request for page graphics first clicks Cancel in the dialog. So cancel is
			// already set while the first page prints, and only that page may be produced.
			public Graphics getGraphics() {
				Button c = (Button)child(dialog(), Button.class);
				c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "Cancel"));
				return super.getGraphics();
			}
		};
		b.printDoc(job, true);
		// A single page shows printing stopped before the second one began.
		assertEquals(1, job.pages.size());
		assertFalse(dialog().isShowing());
		TestSupport.dispose(b);
	}

	@Test
	public void printWithoutPrintService() throws Exception {
		Frame f = new Frame();
		// Made by the no-arg constructor, the browser prints through the window holding it
		final ICEBrowser ib = new ICEBrowser();
		f.add(ib);
		f.setSize(640, 480);
		f.setVisible(true);
		Browser b = ib.getBrowser();
		String url = TestSupport.page("<p>Still here");
		b.gotoLocation(url);
		TestSupport.settle(b);
		// printDoc runs later on the event thread, so this thread stays free to poll for the
		// message box while it shows.
		EventQueue.invokeLater(new Runnable() {
			public void run() { ib.printDoc(); }
		});
		// With no print service the toolkit says so in a message box; closing it gives no job.
		Dialog m = null;
		// Polls up to 100 times, 100 ms apart, about 10 s in all, for any showing Dialog.
		for (int i = 0; i < 100 && m == null; i++) {
			Thread.sleep(100);
			Window[] w = Window.getWindows();
			for (int j = 0; j < w.length; j++)
				if (w[j] instanceof Dialog && w[j].isShowing()) m = (Dialog)w[j];
		}
		assertNotNull(m);
		m.dispose();
		TestSupport.settle(b);
		// After the message box is closed, the browser must still show the same page at the same
		// location.
		assertEquals(url, b.getDocumentBase().toString());
		assertNotNull(TestSupport.word(TestSupport.boxes(TestSupport.container(b)), "here"));
		Window[] w = Window.getWindows();
		// No dialog may stay open once the box is gone.
		for (int j = 0; j < w.length; j++)
			assertFalse(w[j] instanceof Dialog && w[j].isShowing());
		f.dispose();
	}
}
