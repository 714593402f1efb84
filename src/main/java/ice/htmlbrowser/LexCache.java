package ice.htmlbrowser;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The page cache: the source text of the most recently read pages, keyed by the URL's string
 * (URL.equals would look hosts up). When more than size pages are cached, the oldest is dropped.
 */
class LexCache {

	private int size;
	private Hashtable cells = new Hashtable();
	/** the keys, oldest first */
	private Vector keys = new Vector();

	LexCache(int size) {
		this.size = size;
	}

	int getSize() {
		return size;
	}

	/**
	 * A cell reading the cached page from its start, or null when the page is not cached or its
	 * caching has not ended.
	 */
	synchronized LexCacheCell getCachedURL(URL url) {
		LexCacheCell cell = (LexCacheCell)cells.get(url.toString());
		if (cell == null)
			return null;
		return cell.reader();
	}

	/**
	 * A new, empty cell for the page, replacing any earlier copy of it.
	 */
	synchronized LexCacheCell beginCaching(URL url, String mimeType) {
		String key = url.toString();
		removeCachedLocation(key);
		LexCacheCell cell = new LexCacheCell(mimeType);
		cells.put(key, cell);
		keys.addElement(key);
		if (keys.size() > size) {
			cells.remove(keys.firstElement());
			keys.removeElementAt(0);
		}
		return cell;
	}

	synchronized void removeCachedLocation(String loc) {
		cells.remove(loc);
		keys.removeElement(loc);
	}
}
