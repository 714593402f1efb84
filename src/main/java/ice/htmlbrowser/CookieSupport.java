package ice.htmlbrowser;
// SKELETON: to be written
class CookieSupport {
	static boolean enabled = true;
	void writeCookies(java.io.ObjectOutput out) { }
	void readCookies(java.io.ObjectInput in) { }
}
