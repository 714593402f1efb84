package ice.htmlbrowser;
// SKELETON: to be written
class LexCache {
	LexCache(int size) { }
	int getSize() { return 0; }
	LexCacheCell getCachedURL(java.net.URL url) { return null; }
	LexCacheCell beginCaching(java.net.URL url, String mimeType) { return null; }
	void removeCachedLocation(String loc) { }
}
