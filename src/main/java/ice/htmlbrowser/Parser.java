package ice.htmlbrowser;
// SKELETON: to be written
class Parser {
	Parser(FrameInfo frame, DocContainer doc) { }
	void setLexReader(java.io.Reader r, String contentType, LexCacheCell cell, int length, String encoding) throws java.io.IOException { }
	void setLexURLLoader(BrowserURLLoader loader, String contentType, LexCacheCell cell) throws java.io.IOException { }
	void stopParsing() { }
	void stopThread() { }
}
