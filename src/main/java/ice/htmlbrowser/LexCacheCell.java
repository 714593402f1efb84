package ice.htmlbrowser;
// SKELETON: to be written
class LexCacheCell extends java.io.Reader {
	void appendChar(int c) { }
	void endCaching() { }
	String getMimeType() { return null; }
	int getLength() { return 0; }
	public int read(char[] b, int off, int len) { return -1; }
	public void close() { }
}
