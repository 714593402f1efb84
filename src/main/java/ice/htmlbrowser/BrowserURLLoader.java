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
	 * Connects on the first call; later calls return the same stream. Redirects within one
	 * protocol are followed here, so the cookies of each response are kept and each request
	 * carries the cookies of its own URL; getConnection().getURL() is then the final URL.
	 */
	InputStream getInputStream() throws IOException {
		if (in != null)
			return in;
		conn = url.openConnection();
		String post = postData;
		for (int hops = 0; conn instanceof HttpURLConnection; hops++) {
			HttpURLConnection http = (HttpURLConnection)conn;
			http.setInstanceFollowRedirects(false);
			URL u = http.getURL();
			if (referer != null)
				http.setRequestProperty("Referer", referer.toString());
			if (CookieSupport.enabled) {
				String c = cookies.getCookieHeader(u);
				if (c != null)
					http.setRequestProperty("Cookie", c);
			}
			if (post != null) {
				http.setDoOutput(true);
				http.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
				OutputStream out = http.getOutputStream();
				out.write(post.getBytes("ISO-8859-1"));
				out.close();
			}
			int code = http.getResponseCode();
			if (CookieSupport.enabled)
				cookies.storeCookies(u, http);
			String loc = http.getHeaderField("Location");
			URL next = code >= 300 && code < 400 && loc != null ? new URL(u, loc) : null;
			if (next != null && hops < 20 && next.getProtocol().equals(u.getProtocol())) {
				conn = next.openConnection();
				// As HttpURLConnection does: only a 307 repeats the POST.
				if (code != 307)
					post = null;
				continue;
			}
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
				throw new BrowserAuthException("<H4>" + code + " " + http.getResponseMessage() +
					"</H4><P>This page needs a user name and password," +
					" which this browser cannot send.");
			// HttpURLConnection would throw a FileNotFoundException naming only the URL.
			if (code >= 400)
				throw new IOException(code + " " + http.getResponseMessage());
			break;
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
