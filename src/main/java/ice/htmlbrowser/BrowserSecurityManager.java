package ice.htmlbrowser;

import java.io.FilePermission;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLPermission;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.Permission;

/**
 * The browser's security manager. The browser's own code may do anything. Code loaded by a
 * BrowserClassLoader (an applet) may not exit the VM, read, write or delete files, run programs,
 * make class loaders, or connect to any host but its codebase's (URLPermissions count as
 * connecting: the JDK's HTTP connection lets a caller that has one connect in a privileged
 * section).
 * <p>
 * Whose the request is, the stack tells, read from the top. An applet class is the applet's
 * request. A doPrivileged frame called by code that is not the applet's is the JDK acting for
 * itself, and lets the request through. A BrowserClassLoader frame is the browser loading the
 * applet's classes and images: from any host, and from files in its codebase folder.
 */
class BrowserSecurityManager extends SecurityManager {

	BrowserSecurityManager() {
		// Loaded now: loading it from the class path later would ask this manager again.
		BrowserClassLoader.getSecurityContext(null);
	}

	public void checkPermission(Permission p) {
		if (!(p instanceof FilePermission || p instanceof SocketPermission
				|| p instanceof URLPermission || p instanceof RuntimePermission
				&& (p.getName().startsWith("exitVM") || p.getName().equals("createClassLoader"))))
			return;

		Class[] stack = getClassContext();
		boolean privileged = false, loading = false;
		for (int i = 1; i < stack.length; i++) {
			Class c = stack[i];
			if (c == AccessController.class) {
				privileged = true;
				continue;
			}
			if (c.getClassLoader() instanceof BrowserClassLoader) {
				URL codebase = (URL)BrowserClassLoader.getSecurityContext(c.getClassLoader());
				boolean allowed;
				if (p instanceof FilePermission)
					allowed = loading && inFolder(codebase, p.getName());
				else if (p instanceof RuntimePermission)
					allowed = false;
				else
					allowed = loading || codebase != null && isHost(codebase.getHost(), p.getName());
				if (allowed)
					return;
				throw new SecurityException("applet " + c.getName() + ": " + p);
			}
			if (privileged)
				return;
			if (c == BrowserClassLoader.class)
				loading = true;
		}
	}

	public void checkPermission(Permission p, Object context) {
		checkPermission(p);
	}

	/**
	 * Whether name (a SocketPermission's "host:port" or "host", or a URLPermission's
	 * "scheme://host:port/path") names host.
	 */
	private static boolean isHost(String host, String name) {
		int scheme = name.indexOf("://");
		if (scheme >= 0) {
			name = name.substring(scheme + 3);
			if (name.indexOf('/') >= 0)
				name = name.substring(0, name.indexOf('/'));
		}
		int end = name.startsWith("[") ? name.indexOf(']') + 1 : name.indexOf(':');
		return (end > 0 ? name.substring(0, end) : name).equalsIgnoreCase(host);
	}

	/**
	 * Whether path is in the folder of a file: codebase.
	 */
	private static boolean inFolder(URL codebase, String path) {
		if (codebase == null || !"file".equals(codebase.getProtocol()))
			return false;
		try {
			return Paths.get(path).normalize().startsWith(Paths.get(codebase.toURI()));
		} catch (Exception e) {
			return false;
		}
	}
}
