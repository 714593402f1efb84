package ice.htmlbrowser;
// SKELETON: to be written
class BrowserURLLoader {
	static CookieSupport cookies = new CookieSupport();
	BrowserURLLoader(java.net.URL url) { }
	BrowserURLLoader(java.net.URL url, String postData, java.awt.Component comp, java.net.URL referer) { }
	java.io.InputStream getInputStream() throws java.io.IOException { return null; }
	java.net.URLConnection getConnection() { return null; }
	String getContentType() { return null; }
	byte[] loadURL() throws java.io.IOException { return null; }
	java.awt.Image getImage() { return null; }
}
