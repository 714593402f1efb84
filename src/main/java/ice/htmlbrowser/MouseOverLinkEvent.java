package ice.htmlbrowser;

import java.awt.event.MouseEvent;

/**
 * A link event: id 1 clicked, 2 moved, 3 entered, 4 exited. The mouse event is null for a form
 * submit; the output string is the post data, or null.
 */
public class MouseOverLinkEvent {

	private int id;
	private String url, target, post;
	private MouseEvent evt;

	public MouseOverLinkEvent(int id, String url, String target, String post, MouseEvent evt) {
		this.id = id;
		this.url = url;
		this.target = target;
		this.post = post;
		this.evt = evt;
	}

	public int getID() {
		return id;
	}

	public String getLink() {
		return url;
	}

	public String getTargetFrame() {
		return target;
	}

	public String getOutputString() {
		return post;
	}
}
