package ice.htmlbrowser;

import java.io.IOException;

/**
 * Thrown when a server asks for authorization (HTTP 401). The message is an HTML page that
 * ProcessURL shows in place of the document.
 */
class BrowserAuthException extends IOException {

	BrowserAuthException(String html) {
		super(html);
	}
}
