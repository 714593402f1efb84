package ice.htmlbrowser;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens one URL for the browser: sends the Referer, the cookies and the post data of an HTTP
 * request, keeps the cookies of the response, and turns HTTP errors into IOExceptions.
 */
class BrowserURLLoader {

	/** The cookies of all requests. */
	static CookieSupport cookies = new CookieSupport();

	private URL url;
	private String postData;
	private URL referer;
	private URLConnection conn;
	private InputStream in;

	BrowserURLLoader(URL url) {
		this(url, null, null, null);
	}

	BrowserURLLoader(URL url, String postData, Component comp, URL referer) {
		this.url = url;
		this.postData = postData;
		this.referer = referer;
	}

	/**
	 * Connects on the first call; later calls return the same stream. Redirects are followed by
	 * the connection, so getConnection().getURL() is then the final URL.
	 */
	InputStream getInputStream() throws IOException {
		if (in != null)
			return in;
		conn = url.openConnection();
		if (conn instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection)conn;
			if (referer != null)
				http.setRequestProperty("Referer", referer.toString());
			if (CookieSupport.enabled) {
				String c = cookies.getCookieHeader(url);
				if (c != null)
					http.setRequestProperty("Cookie", c);
			}
			if (postData != null) {
				http.setDoOutput(true);
				http.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
				OutputStream out = http.getOutputStream();
				out.write(postData.getBytes("ISO-8859-1"));
				out.close();
			}
			int code = http.getResponseCode();
			if (CookieSupport.enabled)
				cookies.storeCookies(http.getURL(), http);
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
				throw new BrowserAuthException("<H4>" + code + " " + http.getResponseMessage() +
					"</H4><P>This page needs a user name and password," +
					" which this browser cannot send.");
			// HttpURLConnection would throw a FileNotFoundException naming only the URL.
			if (code >= 400)
				throw new IOException(code + " " + http.getResponseMessage());
		}
		in = conn.getInputStream();
		return in;
	}

	/** The connection, once getInputStream has been called; null before. */
	URLConnection getConnection() {
		return conn;
	}

	/** The content type of the response, or null. */
	String getContentType() {
		if (conn == null)
			return null;
		return conn.getContentType();
	}

	/** Reads the whole response. */
	byte[] loadURL() throws IOException {
		InputStream s = getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = s.read(buf)) != -1)
				bytes.write(buf, 0, n);
		} finally {
			s.close();
		}
		return bytes.toByteArray();
	}

	/** The image at the URL, or null when it cannot be read. */
	Image getImage() {
		try {
			return Toolkit.getDefaultToolkit().createImage(loadURL());
		} catch (IOException e) {
			return null;
		}
	}
}
