package ice.htmlbrowser;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.HttpCookie;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Vector;

/**
 * The browser's cookie store: keeps the cookies of Set-Cookie response headers and gives the
 * Cookie request header for a URL. A cookie without a Domain belongs to the host that set it;
 * one without a Path to the directory of the URL that set it.
 */
class CookieSupport {

	/** When false, cookies are neither sent nor stored. */
	static boolean enabled = true;

	/** HttpCookie, each with its domain and path set. */
	private Vector cookies = new Vector();

	/** Keeps the cookies of the Set-Cookie headers of a response to url. */
	synchronized void storeCookies(URL url, URLConnection conn) {
		String host = url.getHost();
		String value;
		for (int i = 1; (value = conn.getHeaderField(i)) != null; i++) {
			if (!"Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i)))
				continue;
			List l;
			try {
				l = HttpCookie.parse(value);
			} catch (IllegalArgumentException e) {
				continue;
			}
			for (int j = 0; j < l.size(); j++) {
				HttpCookie c = (HttpCookie)l.get(j);
				if (c.getDomain() == null)
					c.setDomain(host);
				else if (c.getDomain().startsWith("."))
					c.setDomain(c.getDomain().substring(1));
				// A server may not set cookies for another site.
				if (!domainMatches(c.getDomain(), host))
					continue;
				if (c.getPath() == null) {
					String p = url.getPath();
					c.setPath(p.lastIndexOf('/') > 0 ? p.substring(0, p.lastIndexOf('/')) : "/");
				}
				// A new cookie replaces the one of the same name, domain and path; an expired
				// one only removes it.
				for (int k = cookies.size() - 1; k >= 0; k--) {
					HttpCookie o = (HttpCookie)cookies.elementAt(k);
					if (o.getName().equals(c.getName())
							&& o.getDomain().equalsIgnoreCase(c.getDomain())
							&& o.getPath().equals(c.getPath()))
						cookies.removeElementAt(k);
				}
				if (!c.hasExpired())
					cookies.addElement(c);
			}
		}
	}

	/** The value of the Cookie header for a request to url, or null when no cookie applies. */
	synchronized String getCookieHeader(URL url) {
		String path = url.getPath();
		if (path.length() == 0)
			path = "/";
		StringBuffer sb = new StringBuffer();
		for (int k = cookies.size() - 1; k >= 0; k--) {
			HttpCookie c = (HttpCookie)cookies.elementAt(k);
			if (c.hasExpired()) {
				cookies.removeElementAt(k);
				continue;
			}
			String cp = c.getPath();
			if (!domainMatches(c.getDomain(), url.getHost())
					|| !path.startsWith(cp)
					|| (path.length() > cp.length() && !cp.endsWith("/")
						&& path.charAt(cp.length()) != '/')
					|| (c.getSecure() && !url.getProtocol().equals("https")))
				continue;
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(c.getName()).append('=').append(c.getValue());
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	/** host is domain or a name within it. */
	private static boolean domainMatches(String domain, String host) {
		domain = domain.toLowerCase();
		host = host.toLowerCase();
		return host.equals(domain) || host.endsWith("." + domain);
	}

	/** Writes the whole store. */
	synchronized void writeCookies(ObjectOutput out) {
		try {
			out.writeInt(cookies.size());
			for (int k = 0; k < cookies.size(); k++) {
				HttpCookie c = (HttpCookie)cookies.elementAt(k);
				out.writeUTF(c.getName());
				out.writeUTF(c.getValue());
				out.writeUTF(c.getDomain());
				out.writeUTF(c.getPath());
				out.writeLong(c.getMaxAge());
				out.writeBoolean(c.getSecure());
			}
			out.flush();
		} catch (IOException e) {
			System.err.println("Cannot write cookies: " + e);
		}
	}

	/** Replaces the store by one that writeCookies wrote. */
	synchronized void readCookies(ObjectInput in) {
		Vector v = new Vector();
		try {
			int n = in.readInt();
			for (int k = 0; k < n; k++) {
				HttpCookie c = new HttpCookie(in.readUTF(), in.readUTF());
				c.setDomain(in.readUTF());
				c.setPath(in.readUTF());
				c.setMaxAge(in.readLong());
				c.setSecure(in.readBoolean());
				v.addElement(c);
			}
		} catch (IOException e) {
			System.err.println("Cannot read cookies: " + e);
			return;
		}
		cookies = v;
	}
}
