package ice.htmlbrowser;
// SKELETON: to be written
class BrowserTools {
	BrowserTools(java.awt.Component comp) { }
	static java.awt.Frame findFrame(java.awt.Component c) { return null; }
	static boolean sameFile(java.net.URL a, java.net.URL b) { return false; }
	void saveFromStream(java.io.InputStream in, String fileName) throws java.io.IOException { }
}
