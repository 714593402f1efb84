package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.PrintJob;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * A stand-in for a printer, which this machine lacks: a PrintJob whose pages are white 612x792
 * images (US letter at 72 dpi). Each getGraphics starts a new page; the pages are kept in order in
 * pages for the tests to look at.
 */
class ImagePrintJob extends PrintJob {

	Vector pages = new Vector();
	boolean ended = false;

	public Graphics getGraphics() {
		BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		// White paper; the Graphics' background stays black, as a JDK print job's Graphics has it.
		g.setColor(Color.white);
		g.fillRect(0, 0, 612, 792);
		g.setBackground(Color.black);
		g.setColor(Color.black);
		pages.addElement(page);
		return g;
	}

	public Dimension getPageDimension() {
		return new Dimension(612, 792);
	}

	public int getPageResolution() {
		return 72;
	}

	public boolean lastPageFirst() {
		return false;
	}

	public void end() {
		ended = true;
	}
}
