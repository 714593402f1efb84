package ice.htmlbrowser;
// SKELETON: to be written
class BrowserSecurityManager extends SecurityManager {
	public void checkPermission(java.security.Permission p) { }
}
