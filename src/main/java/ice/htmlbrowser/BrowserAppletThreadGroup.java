package ice.htmlbrowser;
// SKELETON: to be written
class BrowserAppletThreadGroup extends ThreadGroup {
	BrowserAppletThreadGroup(String name) { super(name); }
}
