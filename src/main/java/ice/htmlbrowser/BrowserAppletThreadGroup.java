package ice.htmlbrowser;

/**
 * The thread group of the applets of one BrowserClassLoader: their own threads and the threads
 * that run their init, start, stop and destroy.
 */
class BrowserAppletThreadGroup extends ThreadGroup {

	BrowserAppletThreadGroup(String name) {
		super(name);
	}
}
