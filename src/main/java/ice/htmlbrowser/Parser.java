/*
 * Parses HTML into the document's boxes on a daemon thread of its own. setLexReader queues each
 * input under the inputs lock, and run takes them one at a time and feeds each to parse. parse
 * pulls tokens from Lex and sends them to word or tag, which change the style, alignment, list,
 * table and form stacks and add boxes to the DocContainer or call the frame. A generation counter
 * lets stopParsing and stopThread cancel the input being parsed. Only when the queue is empty and
 * the last input ended without being cancelled does run close open tables, mark parsing done and
 * lay the document out.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The HTML parser, the other half of Lex. It runs on a thread of its own: the inputs handed over
 * are parsed in order while the caller goes on, and each token becomes boxes of the document, a
 * change of style, or a call to the frame (title, frames).
 * <p>
 * Vertical space between blocks is kept as a pending paragraph and added only before the next
 * content, so several block tags in a row give one break.
 */
class Parser implements Runnable {

	private FrameInfo frame;
	private DocContainer doc;
	private Lex lex = new Lex();
	private Vector inputs = new Vector();	// queued Object[] {reader, type, cell, length, encoding}
	private Thread thread;
	/**
	 * parse compares its own snapshot with this on every token, so raising it ends the loop at the
	 * next token.
	 */
	private volatile int generation;		// raised by stopParsing and stopThread
	/**
	 * Once set, setLexReader ignores new input and run returns.
	 */
	private volatile boolean ended;

	Parser(FrameInfo frame, DocContainer doc) {
		this.frame = frame;
		this.doc = doc;
		doc.setBackground(Document.getDefaultBackground());
		// The unnamed bottom style is the base text style; popStyle never removes it, and body's
		// text colour replaces it in place.
		styles.addElement(new Object[] { "", new TextControl(FontInfo.BASE, Color.black, false, false) });
	}

	void setLexReader(Reader r, String contentType, LexCacheCell cell, int length, String encoding)
			throws IOException {
		// The element order here is the order parse reads back: reader, type, cache cell, length,
		// encoding.
		Object[] in = { r, contentType, cell, new Integer(length), encoding };
		synchronized (inputs) {
			if (ended) return;
			inputs.addElement(in);
			// The thread is started only for the first input. As a daemon, it does not keep the
			// program running.
			if (thread == null) {
				thread = new Thread(this, "parser");
				thread.setDaemon(true);
				thread.start();
			}
			// Wakes run if it is waiting on an empty queue.
			inputs.notifyAll();
		}
	}

	/**
	 * Reads the loader's stream, decoded with the content type's charset, else the frame's
	 * encoding, else the platform default.
	 */
	void setLexURLLoader(BrowserURLLoader loader, String contentType, LexCacheCell cell)
			throws IOException {
		// Semicolons become spaces so that "text/html; charset=x" reads like a tag with a charset
		// attribute.
		String encoding = new Tag(contentType.replace(';', ' ')).getStringParam("charset");
		if (encoding == null || encoding.length() == 0) encoding = frame.getEncoding();
		Reader r;
		if (encoding == null || encoding.length() == 0)
			r = new InputStreamReader(loader.getInputStream());
		else
			r = new InputStreamReader(loader.getInputStream(), encoding);
		// The connection's content length is passed on only as the total for progress reports.
		setLexReader(r, contentType, cell, loader.getConnection().getContentLength(), encoding);
	}

	/**
	 * Drops the input in hand and any queued; later inputs are parsed as usual.
	 */
	void stopParsing() {
		synchronized (inputs) {
			// The parse in hand sees the changed generation at its next token and stops; run then
			// closes its reader.
			generation++;
			inputs.removeAllElements();
		}
	}

	/**
	 * Ends the parser for good. It does not wait, since it may be called from the parser's own
	 * thread.
	 */
	void stopThread() {
		synchronized (inputs) {
			// ended is set before notifyAll so that a run waiting on the queue wakes, sees it and
			// returns.
			ended = true;
			generation++;
			inputs.removeAllElements();
			inputs.notifyAll();
		}
	}

	public void run() {
		while (true) {
			Object[] in;
			int gen;
			synchronized (inputs) {
				// The loop checks again after each wake, so a wake with nothing queued just waits
				// again.
				while (inputs.isEmpty() && !ended) {
					try {
						inputs.wait();
					} catch (InterruptedException e) { }
				}
				if (ended) return;
				in = (Object[])inputs.firstElement();
				inputs.removeElementAt(0);
				// The snapshot is taken under the same lock as the removal, so any later
				// stopParsing counts as a cancel for this input.
				gen = generation;
			}
			try {
				parse(in, gen);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			synchronized (inputs) {
				if (gen != generation) {
					// Stopped half way: the reader is closed without ending the cache cell, so a
					// page cut short is never taken from the cache.
					try {
						((Reader)in[0]).close();
					} catch (IOException e) { }
				}
				// While more input is queued, the next one goes on with the same parser state, and
				// the document is not finished yet.
				if (ended || gen != generation || !inputs.isEmpty()) continue;
			}
			// Tables still open at the end are closed so that their boxes reach the document
			// before layout.
			closeTables();
			doc.setParsingDone(true, true);
			doc.doLayout();
		}
	}

	private void parse(Object[] in, int gen) throws RuntimeException {
		int length = ((Integer)in[3]).intValue();
		try {
			// If the reader cannot be set up, the input is dropped without any tokens.
			lex.setReader((Reader)in[0], (LexCacheCell)in[2], (String)in[4]);
		} catch (IOException e) {
			return;
		}
		String type = (String)in[1];
		// A plain-text input is shown preformatted in the fixed font throughout, and that style is
		// never popped here.
		if (type != null && type.toLowerCase().startsWith("text/plain")) {
			lex.setPlainText(true);
			lex.setPreformatted(true);
			pushStyle("plaintext", FontInfo.FIXED, null);
		}
		int count = 0;
		while (gen == generation) {
			int t = lex.getNextToken();
			// A negative token marks the end of the input.
			if (t < 0) break;
			if (t == Lex.TOKEN_WORD)
				word(lex.getTokenString());
			else if (t == Lex.TOKEN_TAG)
				tag(new Tag(lex.getTokenString()));
			// Progress is reported every 200 tokens (at 200, 400, ...) against the expected
			// length.
			if (++count % 200 == 0 && gen == generation)
				frame.passParsingProgress(lex.getReadCount(), length);
		}
		// The final report gives the read count as both values, which marks the read as complete.
		if (gen == generation)
			frame.passParsingProgress(lex.getReadCount(), lex.getReadCount());
	}

	// ---------------------------------------------------------------- state

	private Vector styles = new Vector();	// Object[] {tag name, TextControl}
	private Vector aligns = new Vector();	// Object[] {tag name, Integer align 1..3}
	private Vector lists = new Vector();	// ListInfo of each open list
	private Vector dls = new Vector();		// Boolean: a dd indent is open in that dl
	private Vector tables = new Vector();	// Object[] of each open table, see openTable
	/**
	 * 0 means no break is waiting, 1 means end the line, 2 means leave a blank line.
	 */
	private int pending;					// paragraph waiting for the next content
	private boolean flowStart = true;		// nothing shown yet in this flow
	private boolean space;					// white space before the next word
	private boolean lineStart;				// the last box added ends a line
	private boolean noWrap;
	private String anchor;					// name for the next box
	private String linkHref, linkTarget;
	private Color linkColor = Color.blue;
	private int baseSize = 3;
	private boolean pOpen;					// a p whose end is implied

	private String skipUntil;				// content skipped up to this end tag
	private StringBuffer collect;			// text of title, option or textarea
	private String collectFor;
	private BoxSelect select;
	private BoxTextArea textArea;
	private boolean textAreaPre;
	private BoxApplet applet;
	private ImageMap map;
	private FormInfo form;
	/**
	 * While this is above zero, words are dropped and only frameset and frame tags are handled.
	 */
	private int framesets;

	/**
	 * The top of the style stack is the style in force.
	 */
	private TextControl tc() {
		return (TextControl)((Object[])styles.lastElement())[1];
	}

	private int font() {
		return tc().getFontIndex();
	}

	/**
	 * Opens a style: the current font with bits set, or with its size changed when size > 0, in
	 * another colour when color is not null.
	 */
	private void pushStyle(String name, int bits, Color color) {
		pushStyle(name, bits, 0, color, false, false);
	}

	private void pushStyle(String name, int bits, int size, Color color, boolean underline,
			boolean strikeout) {
		TextControl cur = tc();
		// Bits are ORed into the current index, so b inside i gives bold italic. A size replaces
		// only the low three bits: base 2 plus BOLD is 10, and size 6 then gives 8|5 = 13.
		int idx = cur.getFontIndex() | bits;
		if (size > 0) idx = FontInfo.withSize(idx, size);
		styles.addElement(new Object[] { name, new TextControl(idx,
			color != null ? color : cur.getColor(),
			underline || cur.getUnderline(), strikeout || cur.getStrikeout()) });
	}

	/**
	 * Closes the innermost open style of that name and those opened inside it.
	 */
	private void popStyle(String name) {
		// The loop stops above index 0, so the base style is never closed, and a name with no open
		// style changes nothing.
		for (int i = styles.size() - 1; i > 0; i--) {
			if (name.equals(((Object[])styles.elementAt(i))[0])) {
				styles.setSize(i);
				return;
			}
		}
	}

	private int align() {
		// With no alignment open, the alignment is 1, left.
		return aligns.isEmpty() ? 1 : ((Integer)((Object[])aligns.lastElement())[1]).intValue();
	}

	private void pushAlign(String name, int a) {
		// 0 means the tag gave no usable alignment, so nothing is pushed.
		if (a == 0) return;
		int old = align();
		aligns.addElement(new Object[] { name, new Integer(a) });
		// A marker is added only when the alignment in force really changes.
		if (a != old) marker(a);
	}

	private void popAlign(String name) {
		int old = align();
		for (int i = aligns.size() - 1; i >= 0; i--) {
			if (name.equals(((Object[])aligns.elementAt(i))[0])) {
				aligns.setSize(i);
				break;
			}
		}
		// After closing, a marker is added only if the alignment in force now differs from before.
		if (align() != old) marker(align());
	}

	private static int alignCode(String s) {
		if (s == null) return 0;
		s = s.toLowerCase();
		if (s.equals("left")) return 1;
		if (s.equals("center") || s.equals("middle")) return 2;
		if (s.equals("right")) return 3;
		return 0;
	}

	// ---------------------------------------------------------------- boxes

	/**
	 * A layout marker (align, indent or clear) ends the line it follows.
	 */
	private void marker(int attrib) {
		// The zero-line break only carries the attribute. The codes used here are 1..3 for
		// alignment, 4/5 for floating left/right, 6..8 for br clear, and 9/10 to open and close an
		// indent.
		BoxLineBreak b = new BoxLineBreak(doc, 0, font());
		b.setAttrib(attrib);
		doc.addBox(b);
		lineStart = true;
	}

	/**
	 * Asks for a break before the next content: 1 ends the line, 2 leaves a blank line.
	 */
	private void block(int para) {
		// At the start of a flow no break is kept, and a larger request wins. For example, pending
		// 1 then block(2) gives 2, and block(1) after that still leaves 2.
		if (!flowStart && para > pending) pending = para;
	}

	/**
	 * Adds the pending break. A box that starts a line of its own needs one line less.
	 */
	private void flush(boolean ownLine) {
		// The box's own line end counts as one line. So pending 2 before a table becomes one break
		// line plus the table's own zero-line break.
		int p = ownLine ? pending - 1 : pending;
		if (p > 0) {
			doc.addBox(new BoxLineBreak(doc, p, font()));
			lineStart = true;
		}
		// Pending is cleared even when nothing was added, so it never carries past the next
		// content.
		pending = 0;
	}

	private void content(Box b) {
		flush(false);
		add(b);
	}

	private void add(Box b) {
		// An a name attaches only to the next box added, and then it is used up.
		if (anchor != null) {
			b.setAnchorName(anchor);
			anchor = null;
		}
		doc.addBox(b);
		flowStart = false;
		space = false;
		// Only after a line break does the next word count as starting a line, which drops its
		// leading space.
		lineStart = b instanceof BoxLineBreak;
	}

	/**
	 * A box on a line of its own: a table, a rule or a floating box.
	 */
	private void blockBox(Box b) {
		flush(true);
		// A zero-line break ends the line in progress so that the box begins a line.
		doc.addBox(new BoxLineBreak(doc, 0, font()));
		add(b);
	}

	private void lineBreak(int attrib) {
		flush(true);
		BoxLineBreak b = new BoxLineBreak(doc, 1, font());
		b.setAttrib(attrib);
		add(b);
	}

	private void closeP() {
		if (pOpen) {
			pOpen = false;
			popAlign("p");
			block(2);
		}
	}

	private void word(String s) {
		// Words inside script, style or noframes are dropped.
		if (skipUntil != null) return;
		if (collect != null) {
			// Collected text (title, option, textarea) joins words with one space wherever Lex saw
			// white space.
			if (collect.length() > 0 && lex.isTokenBreakable()) collect.append(' ');
			collect.append(s);
			return;
		}
		// The fallback content of an applet and any text inside a frameset are dropped.
		if (applet != null || framesets > 0) return;
		// In preformatted text a newline comes as the word "\n" and becomes a line break.
		if (lex.isPreformatted() && s.equals("\n")) {
			lineBreak(0);
			return;
		}
		// A word that starts a line shows no space before it.
		boolean sp = (space || lex.isTokenBreakable()) && !lineStart && pending == 0;
		TextControl t = tc();
		BoxWord w = new BoxWord(doc, t.getFontIndex(), s, sp);
		w.setBreakable(sp && !noWrap);
		w.setColor(t.getColor());
		if (t.getUnderline()) w.setUnderline();
		if (t.getStrikeout()) w.setStrikeout();
		int v = 0;
		// The loop goes from the bottom up, so the innermost sub or sup wins. Index 0, the base
		// style, is skipped.
		for (int i = 1; i < styles.size(); i++) {
			Object n = ((Object[])styles.elementAt(i))[0];
			if (n.equals("sub")) v = -1;
			else if (n.equals("sup")) v = 1;
		}
		if (v != 0) w.setVerticalPosition(v);
		if (linkHref != null) w.setLink(linkHref, linkTarget);
		content(w);
	}

	private static String param(Tag t, String name) {
		// Attribute values read through here pass through Lex.substituteIsochars; plain
		// getStringParam reads elsewhere do not.
		return Lex.substituteIsochars(t.getStringParam(name));
	}

	/**
	 * A width in pixels, or a negative percentage ("50%" gives -50); def when missing.
	 */
	private static int width(Tag t, String name, int def) {
		String s = t.getStringParam(name);
		int w = t.getIntParam(name, def);
		// The check w != def keeps a value that did not parse from being negated: "50%" gives -50,
		// but "x%" gives def.
		return (s != null && s.trim().endsWith("%") && w != def) ? -w : w;
	}

	// ---------------------------------------------------------------- tags

	private static Hashtable codes = new Hashtable();
	/**
	 * Each name's position in this list is its tag code, and the case numbers in tag depend on
	 * this order (title 0, body 1, p 29, param 67).
	 */
	private static final String names =
		"title body b strong i em cite var dfn address tt code kbd samp u strike s sub sup big small "
		+ "font basefont h1 h2 h3 h4 h5 h6 p br center div blockquote pre xmp listing plaintext hr "
		+ "script style ul ol menu dir li dl dt dd a img map area table caption tr td th form input "
		+ "select option textarea frameset frame noframes applet param";
	static {
		java.util.StringTokenizer st = new java.util.StringTokenizer(names);
		for (int i = 0; st.hasMoreTokens(); i++)
			codes.put(st.nextToken(), new Integer(i));
	}

	private void tag(Tag t) {
		String name = t.getName();
		boolean end = t.isEndTag();
		// White space before a tag marks that the next word gets a space.
		if (lex.isTokenBreakable()) space = true;
		if (skipUntil != null) {
			if (end && name.equals(skipUntil)) skipUntil = null;
			return;
		}
		// While text is being collected, only the end tag being collected for, option and select
		// get through.
		if (collect != null && !name.equals(collectFor) && !name.equals("option")
				&& !name.equals("select"))
			return;
		Object c = codes.get(name);
		if (c == null) return;
		int code = ((Integer)c).intValue();
		// Codes 1..20 are body and the inline text styles.
		if (code >= 1 && code <= 20) {
			inline(t, code, name, end);
			return;
		}
		// Inside a frameset, only frameset (63) and frame (64) are handled.
		if (framesets > 0 && code != 63 && code != 64) return;
		switch (code) {
		case 0:	// title
			if (!end) {
				collect = new StringBuffer();
				collectFor = name;
			} else if (collect != null) {
				frame.setDocumentTitle(collect.toString());
				collect = null;
			}
			return;
		case 21: case 22:	// font basefont
			if (end) {
				if (code == 21) popStyle(name);
				return;
			}
			String s = t.getStringParam("size");
			int size = 0;
			if (s != null) {
				size = t.getIntParam("size", baseSize);
				// A signed size is taken relative to baseSize: with baseSize 3, a value read as 2
				// from "+2" gives 5, and -1 gives 2.
				if (s.trim().startsWith("+") || s.trim().startsWith("-")) size += baseSize;
			}
			// basefont changes baseSize, and its end tag pops nothing, so its style stays until an
			// enclosing style is closed.
			if (code == 22 && size > 0) baseSize = size;
			pushStyle(name, 0, size, code == 21 ? t.getColorParam("color") : null, false, false);
			return;
		case 23: case 24: case 25: case 26: case 27: case 28:	// h1..h6
			if (!end) {
				closeP();
				pushAlign(name, alignCode(t.getStringParam("align")));
				block(2);
				// 29 - code gives size 6 for h1 (code 23) down to size 1 for h6 (28).
				pushStyle(name, FontInfo.BOLD, 29 - code, null, false, false);
			} else {
				popStyle(name);
				popAlign(name);
				block(2);
			}
			return;
		case 29:	// p
			// Any p, start or end, first closes an open p. An end p only closes.
			closeP();
			if (!end) {
				pOpen = true;
				pushAlign("p", alignCode(t.getStringParam("align")));
				block(2);
			}
			return;
		case 30:	// br
			if (end) return;
			String clear = t.getStringParam("clear");
			int attrib = 0;
			if (clear != null) {
				clear = clear.toLowerCase();
				// Any clear value other than left or right gives 8.
				attrib = clear.equals("left") ? 6 : clear.equals("right") ? 7 : 8;
			}
			lineBreak(attrib);
			return;
		case 31: case 32:	// center div
			closeP();
			// A div with no usable align pushes nothing, since pushAlign ignores 0.
			if (!end) pushAlign(name, code == 31 ? 2 : alignCode(t.getStringParam("align")));
			else popAlign(name);
			block(1);
			return;
		case 33:	// blockquote
			closeP();
			block(2);
			// The break is requested first, then the indent marker opens (9) or closes (10) the
			// quote.
			marker(end ? 10 : 9);
			return;
		case 34: case 35: case 36: case 37:	// pre xmp listing plaintext
			closeP();
			block(2);
			if (!end) {
				lex.setPreformatted(true);
				// plaintext also switches Lex to plain text, and the end tag here does not switch
				// it back.
				if (code == 37) lex.setPlainText(true);
				pushStyle(name, FontInfo.FIXED, null);
			} else {
				lex.setPreformatted(false);
				popStyle(name);
			}
			return;
		case 38:	// hr
			if (end) return;
			closeP();
			// The rule goes on a line of its own, and at least one line break follows it.
			blockBox(new BoxHRule(doc));
			block(1);
			return;
		case 39: case 40:	// script style
			// Tags are ignored until the matching end tag clears skipUntil in tag.
			if (!end) skipUntil = name;
			return;
		case 41: case 42: case 43: case 44:	// ul ol menu dir
			list(t, code, end);
			return;
		case 45:	// li
			if (end) return;
			// An li outside any list makes a default list that stays on the stack.
			if (lists.isEmpty()) {
				ListInfo l = new ListInfo();
				l.init();
				lists.addElement(l);
			}
			ListInfo l = (ListInfo)lists.lastElement();
			String type = t.getStringParam("type");
			// A type or value on an li changes the list from this item on.
			if (type != null) l.setSubType(listType(type, l.getType()));
			int value = t.getIntParam("value", -1);
			if (value >= 0) l.setCount(value);
			// The item box starts a line, so the waiting break is one line shorter.
			flush(true);
			add(l.newBoxListItem(doc, font()));
			return;
		case 46:	// dl
			closeP();
			closeDD();
			// A dl nested in another gets a one-line break, an outer dl a blank line.
			block(dls.isEmpty() ? 2 : 1);
			if (!end) dls.addElement(Boolean.FALSE);
			else if (!dls.isEmpty()) dls.removeElementAt(dls.size() - 1);
			return;
		case 47: case 48:	// dt dd
			if (end) return;
			closeDD();
			block(1);
			// A dd opens an indent and records it, so the next dt, dd or dl closes it through
			// closeDD.
			if (code == 48 && !dls.isEmpty()) {
				marker(9);
				dls.setElementAt(Boolean.TRUE, dls.size() - 1);
			}
			return;
		case 49:	// a
			anchorTag(t, end);
			return;
		case 50:	// img
			if (!end) image(t);
			return;
		case 51:	// map
			// Areas after the map's end tag find no map and are ignored.
			map = end ? null : doc.newImageMap(param(t, "name"));
			return;
		case 52:	// area
			if (!end && map != null)
				map.addArea(t.getStringParam("shape"), t.getStringParam("coords"),
					t.getStringParam("nohref") != null ? null : param(t, "href"),
					param(t, "target"));
			return;
		case 53: case 54: case 55: case 56: case 57:	// table caption tr td th
			table(t, code, end);
			return;
		case 58: case 59: case 60: case 61: case 62:	// form input select option textarea
			form(t, code, end);
			return;
		case 63: case 64:	// frameset frame
			frameset(t, code, end);
			return;
		case 65:	// noframes
			if (!end) skipUntil = name;
			return;
		case 66: case 67:	// applet param
			applet(t, code, end);
			return;
		}
	}

	private void body(Tag t) {
		Color bg = t.getColorParam("bgcolor");
		if (bg != null) doc.setBackground(bg);
		Color c = t.getColorParam("text");
		if (c != null)
			styles.setElementAt(new Object[] { "", new TextControl(font(), c, false, false) }, 0);
		c = t.getColorParam("link");
		if (c != null) linkColor = c;
		String image = param(t, "background");
		if (image != null) doc.setBackgroundImage(image);
	}

	/**
	 * The text styles: code 1 body, 2..20 the inline tags.
	 */
	private void inline(Tag t, int code, String name, boolean end) {
		if (code == 1) {
			if (!end) body(t);
			return;
		}
		if (end) {
			popStyle(name);
			if (code == 9) block(1);	// address
			return;
		}
		int size = FontInfo.getSize(font());
		if (code <= 3) pushStyle(name, FontInfo.BOLD, null);
		else if (code <= 9) pushStyle(name, FontInfo.ITALIC, null);
		else if (code <= 13) pushStyle(name, FontInfo.FIXED, null);
		else if (code == 14) pushStyle(name, 0, 0, null, true, false);
		else if (code <= 16) pushStyle(name, 0, 0, null, false, true);
		else pushStyle(name, 0, code == 19 ? size + 1 : size - 1, null, false, false);
	}

	private static int listType(String type, int listKind) {
		if (listKind == ListInfo.ORDERED) {
			if (type.equals("A")) return ListInfo.OL_A;
			if (type.equals("a")) return ListInfo.OL_a;
			if (type.equals("I")) return ListInfo.OL_I;
			if (type.equals("i")) return ListInfo.OL_i;
			return ListInfo.OL_NUM;
		}
		type = type.toLowerCase();
		if (type.equals("circle")) return ListInfo.UL_CIRCLE;
		if (type.equals("square")) return ListInfo.UL_SQUARE;
		return ListInfo.UL_DISC;
	}

	private void list(Tag t, int code, boolean end) {
		closeP();
		if (!end) {
			block(lists.isEmpty() ? 2 : 1);
			marker(9);
			ListInfo l = new ListInfo();
			l.init();
			l.setType(code == 41 ? ListInfo.UNORDERED : code == 42 ? ListInfo.ORDERED
				: code == 43 ? ListInfo.MENU : ListInfo.DIRECTORY);
			String type = t.getStringParam("type");
			if (type != null) l.setSubType(listType(type, l.getType()));
			l.setCount(t.getIntParam("start", 1));
			lists.addElement(l);
		} else if (!lists.isEmpty()) {
			lists.removeElementAt(lists.size() - 1);
			marker(10);
			block(lists.isEmpty() ? 2 : 1);
		}
	}

	private void closeDD() {
		if (!dls.isEmpty() && ((Boolean)dls.lastElement()).booleanValue()) {
			marker(10);
			dls.setElementAt(Boolean.FALSE, dls.size() - 1);
		}
	}

	private void anchorTag(Tag t, boolean end) {
		if (end) {
			if (linkHref != null) popStyle("a");
			linkHref = null;
			return;
		}
		String name = param(t, "name");
		if (name != null) anchor = name;
		String href = param(t, "href");
		if (href != null) {
			if (linkHref != null) popStyle("a");
			linkHref = href;
			linkTarget = param(t, "target");
			if (linkTarget == null) linkTarget = "_self";
			pushStyle("a", 0, 0, linkColor, true, false);
		}
	}

	/**
	 * Floating boxes (align left or right) start a line of their own; others flow with the text.
	 */
	private void place(Box b, String align) {
		int a = alignCode(align);
		if (a == 1 || a == 3) {
			b.setAttrib(a == 1 ? 4 : 5);
			blockBox(b);
		} else {
			b.setBreakable(space || lex.isTokenBreakable());
			content(b);
		}
	}

	private void image(Tag t) {
		if (collect != null || applet != null) return;
		String src = param(t, "src");
		if (src == null) return;
		BoxImage b = new BoxImage(doc, src, t.getIntParam("width", -1), t.getIntParam("height", -1));
		if (linkHref != null) {
			b.setLink(linkHref, linkTarget);
			b.setColor(linkColor);
		}
		b.setHSpace(t.getIntParam("hspace", 0));
		b.setVSpace(t.getIntParam("vspace", 0));
		String a = t.getStringParam("align");
		if (a != null) {
			a = a.toLowerCase();
			if (a.equals("top") || a.equals("texttop")) b.setVAlign(BoxImage.ALIGN_TOP);
			else if (a.equals("middle") || a.equals("absmiddle")) b.setVAlign(BoxImage.ALIGN_MIDDLE);
		}
		String usemap = param(t, "usemap");
		if (usemap != null) b.setUseMap(usemap);
		if (t.getStringParam("ismap") != null) b.setIsMap(true);
		place(b, a);
	}

	// ---------------------------------------------------------------- tables

	/**
	 * An open table keeps the state of the flow around it: {table, pending, flowStart, aligns,
	 * style depth, noWrap, Boolean centred}.
	 */
	private void table(Tag t, int code, boolean end) {
		// st holds the saved state of the innermost open table, or null.
		Object[] st = tables.isEmpty() ? null : (Object[])tables.lastElement();
		if (code == 53) {
			if (!end) {
				closeP();
				BoxTable table = new BoxTable(doc, width(t, "width", 0),
					t.getStringParam("border") == null ? 0 : t.getIntParam("border", 1),
					t.getColorParam("bgcolor"));
				int sp = t.getIntParam("cellspacing", -1);
				if (sp >= 0) table.setCellSpacing(sp);
				sp = t.getIntParam("cellpadding", -1);
				if (sp >= 0) table.setCellPadding(sp);
				int a = alignCode(t.getStringParam("align"));
				// Left and right make the table float. Centring is kept in the state and applied
				// when the table ends.
				if (a == 1 || a == 3) table.setAttrib(a == 1 ? 4 : 5);
				// This saves the outer flow, restored by endTable. aligns is saved by reference,
				// because newFlow puts a fresh Vector in its place.
				tables.addElement(new Object[] { table, new Integer(pending), new Boolean(flowStart),
					aligns, new Integer(styles.size()), new Boolean(noWrap), new Boolean(a == 2) });
				// From here on, boxes go into the table until endTable calls redirectTo(null).
				doc.redirectTo(table);
				newFlow();
			} else if (st != null) {
				endTable();
			}
			return;
		}
		// Caption, row and cell tags outside a table are ignored.
		if (st == null) return;
		BoxTable table = (BoxTable)st[0];
		// End tags of rows and cells do nothing. The next cell or the table's end closes them.
		if (end) return;
		newFlow();
		// Styles opened in the previous cell are dropped, back to the depth at the table's start.
		styles.setSize(((Integer)st[4]).intValue());
		switch (code) {
		case 54:	// caption
			String a = t.getStringParam("align");
			table.addCaption(a != null && a.equalsIgnoreCase("bottom") ? BoxTable.ALIGN_BOTTOM
				: BoxTable.ALIGN_TOP);
			// A caption is centred through an alignment named td.
			pushAlign("td", 2);
			return;
		case 55:	// tr
			table.addTableRow();
			int ra = alignCode(t.getStringParam("align"));
			if (ra > 0) table.setRowAlign(ra);
			int va = valign(t);
			if (va >= 0) table.setRowVAlign(va);
			Color bg = t.getColorParam("bgcolor");
			if (bg != null) table.setRowBgColor(bg);
			return;
		default:	// td th
			int w = width(t, "width", -1);
			// colspan and rowspan are at least 1. A percentage width (negative) becomes -1, the
			// same as none given.
			table.addTableCell(Math.max(1, t.getIntParam("colspan", 1)),
				Math.max(1, t.getIntParam("rowspan", 1)), w < 0 ? -1 : w, t.getIntParam("height", -1));
			int cva = valign(t);
			if (cva >= 0) table.setCellVAlign(cva);
			Color cbg = t.getColorParam("bgcolor");
			if (cbg != null) table.setCellBgColor(cbg);
			int ca = alignCode(t.getStringParam("align"));
			// A cell with no align takes centre for th and the row's alignment for td.
			if (ca == 0) ca = code == 57 ? 2 : table.getRowAlign();
			pushAlign("td", ca);
			noWrap = t.getStringParam("nowrap") != null;
			if (code == 57) pushStyle("th", FontInfo.BOLD, null);
		}
	}

	private static int valign(Tag t) {
		String v = t.getStringParam("valign");
		if (v == null) return -1;
		v = v.toLowerCase();
		if (v.equals("top")) return BoxTable.ALIGN_TOP;
		if (v.equals("bottom")) return BoxTable.ALIGN_BOTTOM;
		// Any valign other than top or bottom gives middle.
		return BoxTable.ALIGN_MIDDLE;
	}

	/**
	 * A cell starts a flow of its own.
	 */
	private void newFlow() {
		pending = 0;
		flowStart = true;
		lineStart = true;
		aligns = new Vector();
		noWrap = false;
		pOpen = false;
	}

	private void endTable() {
		Object[] st = (Object[])tables.lastElement();
		tables.removeElementAt(tables.size() - 1);
		BoxTable table = (BoxTable)st[0];
		// The table is finished and redirection stopped before the outer flow is restored, so the
		// table box itself goes into the outer flow.
		table.finishTable();
		doc.redirectTo(null);
		pending = ((Integer)st[1]).intValue();
		flowStart = ((Boolean)st[2]).booleanValue();
		aligns = (Vector)st[3];
		styles.setSize(((Integer)st[4]).intValue());
		noWrap = ((Boolean)st[5]).booleanValue();
		boolean center = ((Boolean)st[6]).booleanValue();
		// A centred table is wrapped in a centre alignment only for its own box.
		if (center) pushAlign("table", 2);
		blockBox(table);
		if (center) popAlign("table");
		// A floating table (attrib 4 or 5) gets no line break after it.
		if (table.getAttrib() == 0) block(1);
	}

	private void closeTables() {
		while (!tables.isEmpty()) endTable();
	}

	// ---------------------------------------------------------------- forms

	private void form(Tag t, int code, boolean end) {
		if (code == 58) {	// form
			closeP();
			block(1);
			// Any form tag ends the current form. Controls after it then get a default GET form
			// with no action.
			form = null;
			if (!end) {
				String action = param(t, "action");
				String method = t.getStringParam("method");
				String target = param(t, "target");
				form = new FormInfo(frame, action == null ? "" : action,
					method == null ? "GET" : method, target == null ? "_self" : target);
			}
			return;
		}
		if (form == null) form = new FormInfo(frame, "", "GET", "_self");
		String name = param(t, "name");
		String value = param(t, "value");
		switch (code) {
		case 59:	// input
			if (end) return;
			String type = t.getStringParam("type");
			type = type == null ? "text" : type.toLowerCase();
			// A hidden input submits a value but adds no box.
			if (type.equals("hidden")) {
				form.addFormEntry(new BoxInputHidden(form, name, value));
				return;
			}
			Box b;
			if (type.equals("checkbox") || type.equals("radio"))
				b = new BoxInputCheckbox(doc, form, name, value, t.getStringParam("checked") != null,
					type.equals("radio"));
			else if (type.equals("submit"))
				b = new BoxInputSubmit(doc, form, name, value == null ? "Submit" : value);
			else if (type.equals("reset"))
				b = new BoxInputReset(doc, form, name, value == null ? "Reset" : value);
			else if (type.equals("button"))
				b = new BoxInputButton(doc, form, name, value == null ? "" : value);
			else if (type.equals("image"))
				b = new BoxInputImage(doc, form, name, value, param(t, "src"),
					t.getIntParam("width", -1), t.getIntParam("height", -1));
			else
				b = new BoxInputText(doc, form, name, value, t.getIntParam("size", 20),
					type.equals("password"));
			// A button is placed but never added to the form's entries.
			if (!type.equals("button")) form.addFormEntry((FormEntry)b);
			// Form controls always flow inline, since a null align never floats.
			place(b, null);
			return;
		case 60:	// select
			if (!end) {
				select = new BoxSelect(doc, form, name, t.getIntParam("size", 1),
					t.getStringParam("multiple") != null);
				// Setting collectFor to select lets option tags through the filter in tag while
				// options are collected.
				collectFor = "select";
			} else if (select != null) {
				// The text of the last option is stored before the list is finished.
				endOption();
				select.finishSelect();
				form.addFormEntry(select);
				place(select, null);
				select = null;
				collectFor = null;
			}
			return;
		case 61:	// option
			if (select == null) return;
			endOption();
			if (!end) {
				select.beginOption(value, t.getStringParam("selected") != null);
				collect = new StringBuffer();
			}
			return;
		case 62:	// textarea
			if (!end) {
				textArea = new BoxTextArea(doc, form, name, t.getIntParam("rows", 1),
					t.getIntParam("cols", 20));
				// The caller's preformatted mode is saved and forced on, so the textarea keeps its
				// line breaks until its end tag restores the mode.
				textAreaPre = lex.isPreformatted();
				lex.setPreformatted(true);
				collect = new StringBuffer();
				collectFor = "textarea";
			} else if (textArea != null) {
				lex.setPreformatted(textAreaPre);
				textArea.setText(collect.toString());
				collect = null;
				collectFor = null;
				form.addFormEntry(textArea);
				place(textArea, null);
				textArea = null;
			}
			return;
		}
	}

	private void endOption() {
		if (collect != null) {
			select.endOption(collect.toString());
			collect = null;
		}
	}

	// ---------------------------------------------------------------- frames and applets

	/**
	 * Sizes of a frameset: "*" and "N*" relative (type 2), "N%" percent (1), "N" pixels (0).
	 */
	private static int[][] sizes(String s) {
		// With no value, there is a single size of 100 percent.
		if (s == null) s = "100%";
		java.util.StringTokenizer st = new java.util.StringTokenizer(s, ",");
		int[][] r = new int[2][st.countTokens()];
		for (int i = 0; st.hasMoreTokens(); i++) {
			String v = st.nextToken().trim();
			// For example, "2*,30%,100" gives values 2,30,100 with types 2,1,0. A bare "*" fails
			// to parse and keeps 1, while a bad pixel or percent value becomes 0.
			int type = v.endsWith("*") ? 2 : v.endsWith("%") ? 1 : 0;
			if (type > 0) v = v.substring(0, v.length() - 1).trim();
			int n = 1;
			try {
				n = Integer.parseInt(v);
			} catch (NumberFormatException e) {
				if (type != 2) n = 0;
			}
			r[0][i] = n;
			r[1][i] = type;
		}
		return r;
	}

	private void frameset(Tag t, int code, boolean end) {
		if (code == 63) {
			if (!end) {
				int[][] cols = sizes(t.getStringParam("cols"));
				int[][] rows = sizes(t.getStringParam("rows"));
				// The depth is raised before the frame is told, so content up to the matching end
				// tag is kept out of the document.
				framesets++;
				frame.parseBeginFrameset(cols[0], cols[1], rows[0], rows[1]);
			} else if (framesets > 0) {
				framesets--;
				frame.parseEndFrameset();
			}
			return;
		}
		// A frame outside any frameset is ignored.
		if (end || framesets == 0) return;
		String s = t.getStringParam("scrolling");
		int scrolling = -1;
		if (s != null) {
			s = s.toLowerCase();
			scrolling = s.equals("yes") ? DocumentFrame.SCROLL_YES
				: s.equals("no") ? DocumentFrame.SCROLL_NO : DocumentFrame.SCROLL_AUTO;
		}
		String src = param(t, "src");
		frame.parseAddFrame(src == null ? "" : src, param(t, "name"),
			t.getIntParam("marginwidth", -1), t.getIntParam("marginheight", -1), scrolling);
	}

	private void applet(Tag t, int code, boolean end) {
		if (code == 67) {
			// A param counts only inside an open applet.
			if (applet != null && !end) applet.addParam(param(t, "name"), param(t, "value"));
			return;
		}
		if (!end) {
			applet = new BoxApplet(doc, frame, param(t, "code"), param(t, "codebase"),
				param(t, "archive"), param(t, "name"), t.getIntParam("width", -1),
				t.getIntParam("height", -1));
			// The align is kept until the end tag, when the finished applet box is placed.
			appletAlign = t.getStringParam("align");
		} else if (applet != null) {
			BoxApplet b = applet;
			applet = null;
			b.finishApplet();
			place(b, appletAlign);
		}
	}

	/**
	 * Holds the open applet's align from its start tag until place uses it.
	 */
	private String appletAlign;
}
