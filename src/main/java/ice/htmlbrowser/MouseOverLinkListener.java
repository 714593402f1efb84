package ice.htmlbrowser;

/**
 * Told when the pointer enters, moves over, leaves or clicks a link.
 */
public interface MouseOverLinkListener {
	public void mouseOverLinkEntered(MouseOverLinkEvent e);
	public void mouseOverLinkExited(MouseOverLinkEvent e);
	public void mouseOverLinkMoved(MouseOverLinkEvent e);
	public void mouseOverLinkClicked(MouseOverLinkEvent e);
}
