package ice.htmlbrowser;
// SKELETON: to be written
class BrowserAuthException extends java.io.IOException {
	BrowserAuthException(String html) { super(html); }
}
