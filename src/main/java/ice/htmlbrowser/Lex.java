/*
 * Splits a character stream into HTML tokens, one per call to getNextToken. curChar always holds
 * the next unread character between calls. Each call fills tokenChars and records a type, and
 * getTokenType, getTokenString and isTokenBreakable then describe that token. setReader must be
 * called first: it reads the first character and switches on per-character word splitting for
 * several multi-byte encodings. Flags set between tokens change the rules: preformatted mode keeps
 * spaces and line breaks, plain-text mode treats '<' and '&' as text, and entity mode turns
 * "&name;" into one character. Every consumed character is also handed to an optional cache, which
 * is told to end when the stream ends or fails.
 */
package ice.htmlbrowser;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/* A lex scanner for the tokenization of HTML
  <!-- comment --> 		;Token Type = COMMENT
  <tag foo=bar>			;Token Type = TAG
  word					;Token Type = WORD
  &abbr;				;Token Type = WORD (substituted)
  text                  ;Token Type = WORD
*/

final class Lex {
	/**
	 * When set, it receives each character as the scanner moves past it.
	 */
	private	LexCacheCell	cache;
	private	Reader		reader;
	/**
	 * Counts characters read since setReader. The first character, read by setReader itself, is
	 * not counted.
	 */
	private	int		readCount;
	private	boolean		flagPreformatted = false;
	private	boolean		flagPlainText = false;
	private	boolean		flagIsochars = true;
	private	boolean		flagChinese = false;
	
	/**
	 * Grows by 1024 chars whenever it is full. Only the first tokenLength chars belong to the
	 * current token, so leftovers from longer earlier tokens are ignored.
	 */
	private char[]		tokenChars = new char[1024];
	private	int		tokenLength;
	/**
	 * Holds the next unconsumed character, or -1 once the stream has ended.
	 */
	private	int		curChar;
	/**
	 * Stays -1 before the first token and after the reader is closed.
	 */
	private	int		tokenType = -1;
	private	boolean		flagBreakBefore = false;
	/**
	 * Counts the '!', '-', '-' found at the first three places inside a tag; a count of 3 marks a
	 * comment.
	 */
	private	int		commentCount;
	/**
	 * Set by setPreformatted so that the next line break in preformatted mode is swallowed.
	 */
	private	boolean		flagPreStart = false;

	// Token types
	static final int TOKEN_WORD = 2;
	static final int TOKEN_TAG = 3;
	static final int TOKEN_COMMENT = 4;

	private void appendChar() {
		if (tokenLength >= tokenChars.length) {
			char[] old = tokenChars;
			tokenChars = new char[old.length+1024];
			System.arraycopy(old, 0, tokenChars, 0, old.length);
		}
		tokenChars[tokenLength++] = (char)curChar;
	}

	/**
	 * The character being left behind goes to the cache before the next one is read. As a result,
	 * the cache gets exactly the consumed text, including skipped blanks, tag brackets and comment
	 * bodies.
	 */
	private void readChar() throws IOException {
		if (cache != null) {
			cache.appendChar(curChar);
		}
		curChar = reader.read();
		++readCount;
	}

	/**
	 * Starts a new stream and resets only the read count and multi-byte mode; the preformatted,
	 * plain-text and entity flags keep their values. Big5 and UTF8 must match exactly, sjis,
	 * shift_jis and iso-2022-jp match in any case, and EUC-, ISO2 and JIS match as prefixes. A
	 * null or any other encoding keeps normal word splitting. An IOException from the first read
	 * propagates.
	 */
	void setReader(Reader r, LexCacheCell c, String e) throws IOException {
		reader = r;
		cache = c;
		curChar = reader.read();
		readCount = 0;
		flagChinese = false;
		if (e != null) {
			// Multi-byte encodings: words are split per wide character
			if (e.equals("Big5")) {
			    flagChinese = true;
                            return;
                        }
			else if (e.equals("UTF8")) {
			    flagChinese = true;
                            return;
                        }
			else if (e.equalsIgnoreCase("sjis")) {
                            flagChinese = true;
                            return;
                        }
			else if (e.equalsIgnoreCase("shift_jis")) {
                            flagChinese = true;
                            return;
                        }
			else if (e.equalsIgnoreCase("iso-2022-jp")) {
                            flagChinese = true;
                            return;
                        }
			if (e.startsWith("EUC-")) {
                            flagChinese = true;
                            return;
			}
			if (e.startsWith("ISO2")) {
                            flagChinese = true;
                            return;
			}
			if (e.startsWith("JIS")) {
                            flagChinese = true;
                            return;
			}
		}
	}

	/**
	 * This arms the skip of one line break even when preformatted mode is being turned off. The
	 * pending skip is only cleared by the next token read in preformatted mode.
	 */
	void setPreformatted(boolean flag) {
		flagPreformatted = flag;
		flagPreStart = true;
	}

	boolean isPreformatted() {
		return flagPreformatted;
	}

	void setPlainText(boolean flag) {
		flagPlainText = flag;
	}

	void setIsochars(boolean flag) {
		flagIsochars = flag;
	}

	int getReadCount() {
		return readCount;
	}

	// Read lexical token
	int getNextToken() {
		int		c;

		if (reader == null) {
		    return -1;
		}

		if (curChar < 0) {
		    killReader();
		    return -1;
		} 		
		try {
		    flagBreakBefore = false;
		    tokenLength = 0;
		    // Outside preformatted mode, leading blanks, line ends and tabs are skipped and only
		    // mark a break. In preformatted mode, leading spaces are kept in the buffer and
		    // returned as a word of their own.
		    if (findFirstNonBlank()) {
				if (flagPreformatted) {
				    tokenType = TOKEN_WORD;
				    return tokenType;
				}
				flagBreakBefore = true;
		    }
		    if (flagPreformatted) {
				// The line break right after the start of a preformatted block is dropped
				boolean	handlePre = !flagPreStart;
				flagPreStart = false;
				// A CR LF or LF CR pair counts as one line break and gives a single "\n" token.
				// The first break after setPreformatted is consumed without a token, and scanning
				// goes on with the character that follows it.
				if (curChar == 0x0a || curChar == 0x0d) {
				    tokenType = TOKEN_WORD;
				    c = curChar;
				    readChar();

				    if (c == 0x0a && curChar == 0x0d) {
					readChar();
				    } else if (c == 0x0d && curChar == 0x0a) {
					readChar();
				    }
				    if (handlePre) {
					tokenChars[0] = '\n';
					tokenLength = 1;
					return tokenType;
				    }
				} else if (curChar == 9) {
					tokenType = TOKEN_WORD;
					readChar();
					tokenChars[0] = ' ';
					tokenLength = 1;
					return tokenType;
				}
	    	}

	    	switch (curChar) {
		    case '<':
				if (!flagPlainText) {
			    	readChar();
			    	// A '<' followed by a space is literal text, so only "<" is returned as a
			    	// word, and the space is left for the next call.
			    	if (curChar == ' ') {
						tokenChars[0] = '<';
						tokenLength = 1;
						tokenType = TOKEN_WORD;
			    	} else {
						commentCount = 0;
						findTagEnd();
						// A tag token holds the text between '<' and '>' without either bracket. A
						// comment token holds only "!--", because its body is skipped.
						tokenType = (commentCount == 3) ? TOKEN_COMMENT : TOKEN_TAG;
			    	}
					break;
				}
				/* Fall to default */
		    case '&':
				// With entity mode off, or in plain-text mode, '&' simply starts an ordinary word.
				if (!flagPlainText && flagIsochars) {
			    	findSpecialEnd();
			    	makeSpecial();
			    	tokenType = TOKEN_WORD;
					break;
		    	}
		    	/* Fall to default */
		    default:
				findWordEnd();
				tokenType = TOKEN_WORD;
		    	break;
			}
		} catch (IOException e) {
	    	killReader();
		}
		return tokenType;
    }

    // Return type of token just scanned
    int getTokenType() {
    	return tokenType;
    }
  
    // Return string of token just scanned
    String getTokenString() {
    	return new String(tokenChars, 0, tokenLength);
    }
  
    // True if blanks preceded the token outside preformatted text
    boolean isTokenBreakable(){
		// Wide characters in multi-byte mode also set flagBreakBefore, so a line may break before
		// each of them even with no blank.
		if (flagBreakBefore && !flagPreformatted) {
		    return true;
		}
		return false;
    }
  
    /**
     * Close errors are ignored. A second call skips the close but tells the cache to end again.
     * The token type becomes -1, so getTokenType reports no token.
     */
    void killReader() {
		try {
	    	if (reader != null) reader.close();
		} catch (IOException e){}
		reader = null;
		tokenType = -1;
        if (cache != null) cache.endCaching();
    }
  
    // Private methods
    private boolean findFirstNonBlank() throws IOException {
		int		nblank = 0;
	
		// In preformatted mode only spaces count here; line ends and tabs are left for
		// getNextToken to turn into tokens.
		if (flagPreformatted) {
		    while (curChar >= 0) {
				if (curChar == ' ') { 
		    		if (flagPreformatted) {
						appendChar();
		    		}
		    		readChar();
		    		++nblank;
	    		} else {
	    			break;
	    		}
			}
	    } else {
			while (curChar >= 0) {
		    	if (curChar == ' ' || curChar == '\n' || curChar == '\r' || curChar == 9) {
		    		readChar();
		    		++nblank;
	    		} else {
	    			break;
	    		}
			}
		}
		if (nblank <= 0) {
		    return false;
		}
		return true;
    }
  
    /**
     * Called with curChar just past the '<'. It consumes up to and including '>', but stops early
     * once the first three chars are "!--". For "<!-- a > b -->", the second loop skips " a > b "
     * and consumes the final "-->", since a '>' ends a comment only after "--" or "-!". An
     * unclosed tag or comment runs to the end of the stream.
     */
    private void findTagEnd() throws IOException {
		int		i, nc1, nc2;
	
		i = 0;
		nc2 = 0;
		while (curChar >= 0 && commentCount < 3) {
	    	if (curChar == '>') {
	    		readChar();
				break;
	    	}
	    	// Count the "!--" that opens a comment
	    	if ((i == 0 && curChar == '!') || (i == 1 && curChar == '-') || (i == 2 && curChar == '-')) {
				++commentCount;
	    	}
	    	appendChar();
	    	readChar();
	    	++i;
		}

		if (commentCount == 3) {
	    	nc1 = nc2 = 0;

	    	// Skip to "-->" (or "-!>")
	    	while (curChar >= 0) {
				if (curChar == '>' &&
		    		(nc1 == '-' || nc1 == '!') && nc2 == '-') {
		    		readChar();
					break;
		    	}
		    	nc2 = nc1;
		    	nc1 = curChar;
		    	readChar();
			}
		}
		// Skip carriage returns after the tag
		while (curChar >= 0 && curChar == '\r') {
		    readChar();
		}
	 }
  
    /**
     * Outside multi-byte mode, a word ends before a space, a markup start, a line end or a tab. An
     * '(' ends the word and is kept in it, so "f(x) y" gives "f(" and then "x)".
     */
    private void findWordEnd() throws IOException {
		if (flagChinese) {
		    // Each character above 4096 is a token of its own, with a break allowed before it.
		    // Otherwise the word ends at a space, markup, a line end, a tab or a character above
		    // 4096.
		    if (curChar > 4096) { // A wide character is a word of its own
				appendChar();
				readChar();
				flagBreakBefore = true;
				return;
		    }
		    while (curChar >= 0) {
				// Unlike the other branch, a space stays inside the word here while in
				// preformatted mode.
				if ((curChar == ' ' && !flagPreformatted) ||
			    	((curChar == '<' || (curChar == '&' && flagIsochars)) && !flagPlainText) ||
			    		curChar == '\n' || curChar == '\r') {
								break;
		    	} else if (curChar == 9) break;
				if (curChar > 4096) break;
		    	appendChar();
		    	readChar();
			}
		} else {
			while (curChar >= 0) {
		    	if (curChar == ' ') {
					break;
		    	} else if (curChar == '(') {
					appendChar();
					readChar();
					return;
		    	} else if ((curChar == '<' || (curChar == '&' && flagIsochars)) && !flagPlainText) {
		    		break;
		    	} else if (curChar == '\n' || curChar == '\r') {
		    		break;
		    	} else if (curChar == 9) {
		    		break;
		    	}
		    	appendChar();
		    	readChar();
			}
		}
    }
    
    /**
     * Collects the '&' and the name, up to and including ';', or stops before a blank, '<' or line
     * end. For example, "&lt;b" gives "&lt;" and "&lt b" gives "&lt".
     */
    private void findSpecialEnd() throws IOException {
		while (curChar >= 0) {
	    	if (curChar == ';') { 
				appendChar();
				readChar();
				return;
	    	} else if (curChar == ' ' || curChar == '<') {
	    		break;
	    	} else if (curChar == '\n' || curChar == '\r') {
	    		break;
	    	} else if (curChar == 9) {
	    		break;
	    	}
	    	appendChar();
	    	readChar();
		}
    }

    /**
     * For "&amp;", the name "amp;" becomes '&'. An unknown entity keeps its original text, and a
     * lone "&" is left as is.
     */
    void makeSpecial() {
    	char c;

    	if (tokenLength < 2) {
    		return;
    	}
    	// The leading '&' is dropped, and entityChar strips a trailing ';', so "&amp;" and "&amp"
    	// both resolve. An entity whose code is itself '*', such as "&#42;", is kept as raw text
    	// as if it were unknown.
    	c = entityChar(new String(tokenChars, 1, tokenLength-1));
    	if (c != '*') {
			tokenChars[0] = c;
			tokenLength = 1;
		}
    }
  
    // Returns '*' for an unknown entity
    private static final char entityChar(String name) {
		// The six named checks ignore case, but table lookups are exact, so "&AMP;" works while
		// "Eacute" and "eacute" stay distinct. Names after '#' are converted by Tag.decStrToInt
		// and cut to a char. A lone "#" falls through to the table lookup.
		if (name.endsWith(";")) {
		    name = name.substring(0, name.length() - 1);
		}
		Object	number = isochars.get(name);
		char c = '*';
		if (name.equalsIgnoreCase("LT")) {
	    	c = '<';
		} else if (name.equalsIgnoreCase("GT")) {
	    	c = '>';
		} else if (name.equalsIgnoreCase("AMP")) {
	    	c = '&';
		} else if (name.equalsIgnoreCase("QUOT")) {
	    	c = '"';
		} else if (name.equalsIgnoreCase("COPY")) {
	    	c = (char)0xa9;
		} else if (name.equalsIgnoreCase("REG")) {
	    	c = (char)0xae;
		} else if (name.length() >= 2 && name.charAt(0) == '#') {
	    	c = (char)Tag.decStrToInt(name.substring(1));
		} else if (number != null) {
	    	c = (char)((Integer)number).intValue();
		}
		return c;
    }
  
    /**
     * Each "&...;" is replaced by its character, and unknown names become '*'. For example,
     * "a&lt;b" gives "a<b" and "x&foo;y" gives "x*y". The name runs to the next ';', even across
     * spaces, so "a & b;" gives "a *". A '&' with no later ';' stays literal.
     */
    static String substituteIsochars(String str) {
		if (str == null
			|| str.indexOf('&') < 0
			|| str.indexOf(';') < 0) {
	    	return str;
		}
		int		pos, spos, epos;
		// Decoding is single-pass: "a&amp;lt;" gives "a&lt;", not "a<", because scanning resumes
		// after each ';' and never looks at decoded output.
		StringBuffer	buf = new StringBuffer(1200);
		pos = 0;
		while (pos < str.length()) {
		    spos = str.indexOf("&", pos);
		    if (spos < 0) {
				buf.append(str.substring(pos));
				break;
		    }
		    epos = str.indexOf(";", spos);
		    if (epos < 0) {
				buf.append(str.substring(pos));
				break;
		    }
		    buf.append(str.substring(pos, spos));
		    buf.append(entityChar(str.substring(spos+1, epos)));
		    pos = epos+1;
		}
		return new String(buf);
    }
  
	/**
	 * Shared by every Lex and filled once when the class loads. The keys are case-sensitive entity
	 * names, and the values are Integer character codes.
	 */
	static Hashtable isochars = new Hashtable();
	// Entity names and their character codes
	static {
		isochars.put("nbsp",new Integer(160));
		isochars.put("iexcl",new Integer(161));
		isochars.put("cent",new Integer(162));
		isochars.put("pound",new Integer(163));
		isochars.put("curren",new Integer(164));
		isochars.put("yen",new Integer(165));
		isochars.put("brvbar",new Integer(166));
		isochars.put("sect",new Integer(167));
		isochars.put("uml",new Integer(168));
		isochars.put("copy",new Integer(169));
		isochars.put("ordf",new Integer(170));
		isochars.put("laquo",new Integer(171));
		isochars.put("not",new Integer(172));
		isochars.put("shy",new Integer(173));
		isochars.put("reg",new Integer(174));
		isochars.put("macr",new Integer(175));
		isochars.put("deg",new Integer(176));
		isochars.put("plusmn",new Integer(177));
		isochars.put("sup2",new Integer(178));
		isochars.put("sup3",new Integer(179));
		isochars.put("acute",new Integer(180));
		isochars.put("micro",new Integer(181));
		isochars.put("para",new Integer(182));
		isochars.put("middot",new Integer(183));
		isochars.put("cedil",new Integer(184));
		isochars.put("sup1",new Integer(185));
		isochars.put("ordm",new Integer(186));
		isochars.put("raquo",new Integer(187));
		isochars.put("frac14",new Integer(188));
		isochars.put("frac12",new Integer(189));
		isochars.put("frac34",new Integer(190));
		isochars.put("iquest",new Integer(191));
		isochars.put("Agrave",new Integer(192));
		isochars.put("Aacute",new Integer(193));
		isochars.put("Acirc",new Integer(194));
		isochars.put("Atilde",new Integer(195));
		isochars.put("Auml",new Integer(196));
		isochars.put("Aring",new Integer(197));
		isochars.put("AElig",new Integer(198));
		isochars.put("Ccedil",new Integer(199));
		isochars.put("Egrave",new Integer(200));
		isochars.put("Eacute",new Integer(201));
		isochars.put("Ecirc",new Integer(202));
		isochars.put("Euml",new Integer(203));
		isochars.put("Igrave",new Integer(204));
		isochars.put("Iacute",new Integer(205));
		isochars.put("Icirc",new Integer(206));
		isochars.put("Iuml",new Integer(207));
		isochars.put("ETH",new Integer(208));
		isochars.put("Ntilde",new Integer(209));
		isochars.put("Ograve",new Integer(210));
		isochars.put("Oacute",new Integer(211));
		isochars.put("Ocirc",new Integer(212));
		isochars.put("Otilde",new Integer(213));
		isochars.put("Ouml",new Integer(214));
		isochars.put("times",new Integer(215));
		isochars.put("Oslash",new Integer(216));
		isochars.put("Ugrave",new Integer(217));
		isochars.put("Uacute",new Integer(218));
		isochars.put("Ucirc",new Integer(219));
		isochars.put("Uuml",new Integer(220));
		isochars.put("Yacute",new Integer(221));
		isochars.put("THORN",new Integer(222));
		isochars.put("szlig",new Integer(223));
		isochars.put("agrave",new Integer(224));
		isochars.put("aacute",new Integer(225));
		isochars.put("acirc",new Integer(226));
		isochars.put("atilde",new Integer(227));
		isochars.put("auml",new Integer(228));
		isochars.put("aring",new Integer(229));
		isochars.put("aelig",new Integer(230));
		isochars.put("ccedil",new Integer(231));
		isochars.put("egrave",new Integer(232));
		isochars.put("eacute",new Integer(233));
		isochars.put("ecirc",new Integer(234));
		isochars.put("euml",new Integer(235));
		isochars.put("igrave",new Integer(236));
		isochars.put("iacute",new Integer(237));
		isochars.put("icirc",new Integer(238));
		isochars.put("iuml",new Integer(239));
		isochars.put("eth",new Integer(240));
		isochars.put("ntilde",new Integer(241));
		isochars.put("ograve",new Integer(242));
		isochars.put("oacute",new Integer(243));
		isochars.put("ocirc",new Integer(244));
		isochars.put("otilde",new Integer(245));
		isochars.put("ouml",new Integer(246));
		isochars.put("divide",new Integer(247));
		isochars.put("oslash",new Integer(248));
		isochars.put("ugrave",new Integer(249));
		isochars.put("uacute",new Integer(250));
		isochars.put("ucirc",new Integer(251));
		isochars.put("uuml",new Integer(252));
		isochars.put("yacute",new Integer(253));
		isochars.put("thorn",new Integer(254));
		isochars.put("yuml",new Integer(255));
		isochars.put("ndash",new Integer(8211));
		isochars.put("mdash",new Integer(8212));
		isochars.put("euro",new Integer(8364));
	}
}
