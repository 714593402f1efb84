package ice.htmlbrowser;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Helpers of the browser: the frame a component is in, comparing document URLs, and saving a
 * download to a file the user picks.
 */
class BrowserTools {

	private Component comp;

	BrowserTools(Component comp) {
		this.comp = comp;
	}

	/** The Frame that holds c, or null. */
	static Frame findFrame(Component c) {
		while (c != null && !(c instanceof Frame))
			c = c.getParent();
		return (Frame)c;
	}

	/**
	 * Whether a and b name the same document, apart from the #ref. Compares the text, since
	 * URL.sameFile would look the host up.
	 */
	static boolean sameFile(URL a, URL b) {
		if (a == null || b == null)
			return false;
		return withoutRef(a).equals(withoutRef(b));
	}

	private static String withoutRef(URL u) {
		String s = u.toString();
		int i = s.indexOf('#');
		return i < 0 ? s : s.substring(0, i);
	}

	/**
	 * Asks with a file dialog where to save, preset to the last segment of fileName (a URL's
	 * file part), and copies in there. A cancelled dialog throws an IOException.
	 */
	void saveFromStream(InputStream in, String fileName) throws IOException {
		int q = fileName.indexOf('?');
		if (q >= 0)
			fileName = fileName.substring(0, q);
		FileDialog fd = new FileDialog(findFrame(comp), "Save", FileDialog.SAVE);
		fd.setFile(fileName.substring(fileName.lastIndexOf('/') + 1));
		fd.setVisible(true);
		if (fd.getFile() == null)
			throw new IOException("Save cancelled");
		OutputStream out = new FileOutputStream(new File(fd.getDirectory(), fd.getFile()));
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			out.close();
			in.close();
		}
	}
}
