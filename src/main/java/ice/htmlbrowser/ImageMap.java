package ice.htmlbrowser;
// SKELETON: to be written
class ImageMap {
	private java.net.URL url;
	ImageMap(java.net.URL url) { this.url = url; }
	java.net.URL getURL() { return url; }
	void addArea(String shape, String coords, String href, String target) { }
	boolean findLink(int x, int y, int width, int height) { return false; }
	String getLink() { return null; }
	String getLinkTargetFrame() { return null; }
}
