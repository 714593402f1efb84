package ice.htmlbrowser;

import java.awt.Polygon;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A client-side image map (<map name>): its areas in page order. findLink finds the first area
 * holding a point of the image and remembers that area's link and target.
 */
class ImageMap {

	private static final int RECT = 0;
	private static final int CIRCLE = 1;
	private static final int POLY = 2;
	private static final int DEFAULT = 3;

	private URL url;
	private Vector areas = new Vector();
	private String link;
	private String linkTargetFrame;

	ImageMap(URL url) {
		this.url = url;
	}

	URL getURL() {
		return url;
	}

	/**
	 * Adds an <area>. shape is rect, circle, poly or default in any case (rect when null); coords
	 * are numbers separated by commas (rect x1,y1,x2,y2; circle x,y,r; poly x1,y1,x2,y2,...). href
	 * is null for nohref: the area still catches the point but gives no link. A number that does
	 * not parse ends the list, so an area short of numbers catches nothing.
	 */
	void addArea(String shape, String coords, String href, String target) {
		Area a = new Area();
		a.type = RECT;
		if (shape != null) {
			shape = shape.toLowerCase();
			if (shape.equals("circle")) a.type = CIRCLE;
			else if (shape.equals("poly")) a.type = POLY;
			else if (shape.equals("default")) a.type = DEFAULT;
		}
		Vector v = new Vector();
		if (coords != null) {
			StringTokenizer st = new StringTokenizer(coords, ", \t\r\n");
			try {
				while (st.hasMoreTokens())
					v.addElement(Integer.valueOf(st.nextToken()));
			}
			catch (NumberFormatException e) { }
		}
		a.coords = new int[v.size()];
		for (int i = 0; i < a.coords.length; i++)
			a.coords[i] = ((Integer)v.elementAt(i)).intValue();
		a.href = href;
		a.target = target;
		areas.addElement(a);
	}

	/**
	 * The first area holding x,y (image coordinates) decides: true when it has a link, which
	 * getLink and getLinkTargetFrame then give. A default area holds every point of the
	 * width x height image.
	 */
	boolean findLink(int x, int y, int width, int height) {
		int size = areas.size();
		for (int i = 0; i < size; i++) {
			Area a = (Area)areas.elementAt(i);
			if (a.contains(x, y, width, height)) {
				if (a.href == null)
					return false;
				link = a.href;
				linkTargetFrame = a.target != null ? a.target : "_self";
				return true;
			}
		}
		return false;
	}

	String getLink() {
		return link;
	}

	String getLinkTargetFrame() {
		return linkTargetFrame;
	}

	/** One area of the map. */
	private static class Area {
		int type;
		int[] coords;
		String href, target;

		boolean contains(int x, int y, int width, int height) {
			int[] c = coords;
			switch (type) {
			case RECT:
				// Both edges belong to the area.
				return c.length >= 4 && x >= c[0] && x <= c[2] && y >= c[1] && y <= c[3];
			case CIRCLE:
				if (c.length < 3) return false;
				int dx = x - c[0];
				int dy = y - c[1];
				return dx * dx + dy * dy <= c[2] * c[2];
			case POLY:
				Polygon p = new Polygon();
				for (int i = 0; i + 1 < c.length; i += 2)
					p.addPoint(c[i], c[i + 1]);
				return p.contains(x, y);
			default:
				return x >= 0 && y >= 0 && x < width && y < height;
			}
		}
	}
}
