package ice.htmlbrowser;
// SKELETON: to be written
class BoxApplet extends Box implements ActiveBox {
	BoxApplet(DocContainer doc, FrameInfo frame, String code, String codebase, String archive,
			String name, int width, int height) { super(doc); }
	void addParam(String name, String value) { }
	void finishApplet() { }
	static void removeCachedApplets(String frameName, String url) { }
	public void activeShow() { }
	public void activeHide() { }
	public void activeInterrupt() { }
}
