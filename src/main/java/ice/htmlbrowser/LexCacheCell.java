package ice.htmlbrowser;

import java.io.Reader;

/**
 * One cached page: the characters Lex read from it and its content type, and a Reader over
 * them. Lex fills a cell as it reads the page; once caching has ended, LexCache hands out a new
 * cell over the same characters for each reading, positioned at the start.
 */
class LexCacheCell extends Reader {

	private String mimeType;
	private char[] chars = new char[0];
	private int length;
	private boolean complete;
	private int pos;

	LexCacheCell(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Stores one character read by Lex; -1, the end of the stream, is not a character.
	 */
	synchronized void appendChar(int c) {
		if (c < 0)
			return;
		if (length >= chars.length) {
			char[] old = chars;
			chars = new char[old.length * 2 + 1024];
			System.arraycopy(old, 0, chars, 0, length);
		}
		chars[length++] = (char)c;
	}

	synchronized void endCaching() {
		complete = true;
	}

	/**
	 * A new cell reading this one's characters from the start, or null while the page is still
	 * being cached (or was left half read).
	 */
	synchronized LexCacheCell reader() {
		if (!complete)
			return null;
		LexCacheCell r = new LexCacheCell(mimeType);
		// A complete cell is never appended to again, so the characters can be shared.
		r.chars = chars;
		r.length = length;
		r.complete = true;
		return r;
	}

	String getMimeType() {
		return mimeType;
	}

	int getLength() {
		return length;
	}

	public int read(char[] b, int off, int len) {
		if (pos >= length)
			return -1;
		if (len > length - pos)
			len = length - pos;
		System.arraycopy(chars, pos, b, off, len);
		pos += len;
		return len;
	}

	public void close() {
	}
}
