/*
 * Holds one node of a frame tree: either a frameset whose child nodes fill a grid of columns and
 * rows, or a leaf frame owning a DocumentFrame that loads and shows a document. The parser
 * callbacks build nested framesets on framesetStack, and the outermost one, once closed, replaces
 * this node's content. Loads go through setCurrentLocation and htmlAppend, which resolve against
 * baseURL and use the lexer cache when they can. save and restore walk the tree depth-first
 * through a history queue. Titles, base changes, progress and link events are passed to the parent
 * Document.
 */
package ice.htmlbrowser;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.event.MouseEvent;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

class FrameInfo {


    /**
     * Framesets the parser has opened but not yet closed. The top one receives new frames.
     */
    private Stack framesetStack = new Stack();
    /**
     * Selects which part is in use: frames and the layout arrays when true, doc when false.
     */
    private boolean isFrameset;
    private String name;
    private Document parent;
    private URL baseURL;
    /**
     * The base before the last change, returned by getReferer.
     */
    private URL prevURL;

    /**
     * True only while setDocumentBase notifies listeners.
     */
    private boolean baseChangeFlag = false;

    /**
     * Counts generated child names and is reset to 0 by removeFrames.
     */
    private int frameNameCounter;
    /**
     * Format is "current total frameName", as built in passParsingProgress.
     */
    private String progress = "0 0 _self";

    private boolean fDisplayMalformedURLError=true;

    /**
     * The root starts as an empty frameset with the default single 100% cell and no doc.
     */
    FrameInfo(Document parent, String name) {
	this.parent = parent;
	this.name   = name;
	isFrameset  = true;
    }
    
    /**
     * Constructor for framesets
     **/
    private FrameInfo(Document parent, 
		      String name,
		      int[] colValues,
		      int[] colTypes,
		      int[] rowValues,
		      int[] rowTypes) {
	this.parent   = parent;
	this.name     = name;

	// Type 1 means percent and type 2 means a relative share, and any other value is in pixels, as
	// read by doLayoutFrameset.
	this.colValues = colValues;
	this.colTypes  = colTypes;
	this.rowValues = rowValues;
	this.rowTypes  = rowTypes;
	isFrameset  = true;
    }

    /**
     * Constructor for frames
     **/
    private FrameInfo(Document parent, 
		      String url, 
		      String name,
		      String postData,
		      int marginwidth,
		      int marginheight,
		      int scrolling) {
	this.parent = parent;
	this.name   = name;
	isFrameset  = false;
	this.marginWidth = marginwidth;
	this.marginHeight = marginheight;

	// The component is created and added to the parent before loading starts. isFrameset is false,
	// so htmlAppend does not clear it.
	doc = new DocumentFrame(this, scrolling);
	parent.add(doc);

	htmlAppend(url, postData);
    }

    void addParsingListener(ICEParsingListener l) {
	if (doc != null)
	    doc.addParsingListener(l);
    }
    
    /**
     * Adds names in pre-order, this node first and then each child's subtree.
     */
    void addNames(Vector v) {
	v.addElement(name);
	
	if (isFrameset) {
	    if (frames.size() < 1)
		return;
	    
	    for (int i = 0; i < frames.size(); i++) {
		FrameInfo fi = 
		    (FrameInfo)(frames.elementAt(i));
		fi.addNames(v);
	    }
	}
    }
    
    /**
     * Pushes entries in pre-order. A frameset entry records its grid and child count so restore
     * knows how many entries follow, and a frameset with no children pushes nothing.
     */
    void save(Queue history) {
	if (isFrameset) {
	    if (frames.size() < 1)
		return;
	    
	    FrameHistory f =
		new FrameHistory
		(getDocumentBaseString(),
		 name,
		 colValues,
		 colTypes,
		 rowValues,
		 rowTypes,
		 frames.size());
	    f.title = parent.getDocumentTitle();
	    history.push(f);
	    
	    for (int i = 0; i < frames.size(); i++) {
		FrameInfo fi =
		    (FrameInfo)(frames.elementAt(i));
		
		fi.save(history);
	    }
	} else {
	    FrameHistory f =
		new FrameHistory
		(getDocumentBaseString(),
		 name,
		 doc.getScrollPosition());
	    history.push(f);
	}
    }
    
    
    void restore(Queue history) {
	if (history.empty())
	    return;
	
	FrameHistory f = 
	    (FrameHistory)history.pop();
	history.push(f); // Move to the end
	
	this.name = f.name;
	
	// The existing children are reused only when this node is already a frameset with the same
	// child count and base. Otherwise it is rebuilt, and each new child consumes its own entries.
	if (f.isFrameset) {
	    if (! isFrameset
		|| f.numSubFrames != frames.size()
		|| ! f.loc.equals(getDocumentBaseString())) {
		removeFrames();
		isFrameset = true;
		colValues = f.colValues;
		colTypes = f.colTypes;
		rowValues = f.rowValues;
		rowTypes = f.rowTypes;
		try {
		    // A malformed stored location leaves the base unchanged.
		    setDocumentBaseString(f.loc);
		} catch (MalformedURLException e) {
		}
		setDocumentTitle(f.title);
		for (int i = 0; i < f.numSubFrames; i++) {
		    // The "temp" name is replaced when the child's restore reads its own entry.
		    FrameInfo fi = new FrameInfo(parent, "temp");
		    frames.addElement(fi);
		    fi.restore(history);
		}
	    } else {
		for (int i = 0; i < frames.size(); i++) {
		    FrameInfo fi = (FrameInfo)(frames.elementAt(i));
		    
		    fi.restore(history);
		}
	    }
	} else {
	    // A leaf goes through setCurrentLocation, so a location in the same file only scrolls to
	    // the saved position.
	    setCurrentLocation(f.loc, null, f.pos);
	}
    }

    /**
     * Checks this node first and then the children in order, stopping at the first match. A leaf
     * that does not match returns null, and s must not be null.
     */
    FrameInfo findFrame(String s) {
	FrameInfo fi = null;

	if (s.equals(name))
	    fi = this;

	else if (isFrameset) {
	    int length = frames.size();
	    for (int i = 0; i < length && fi == null; i++) {
		fi = ((FrameInfo) frames.elementAt(i)).findFrame(s);
	    }//for i
	}//if frameset

	return fi;
    }


    FontInfo getFontInfo() {
	return parent.getFontInfo();
    }

    String getEncoding() {
	return parent.getEncoding();
    }

    String getName() {
	return name;
    }

    void setDocumentTitle(String p_title) {
	//only set title when Top Frame has been updated
	if ("_top".equals(name))
	    parent.setDocumentTitle(p_title);
    }

    URL getDocumentBase() {
	return baseURL;
    }

    /**
     * The flag stays set while the event fires, so a listener calling setDocumentBaseString back
     * is ignored.
     */
    void setDocumentBase(URL p_base) {
	baseURL = p_base;
	baseChangeFlag = true;

	if ("_top".equals(name))
	    parent.firePropertyChange
		("documentBase", null, getDocumentBaseString());

	baseChangeFlag = false;
    }


    String getDocumentBaseString() {
	if (baseURL == null)
	    return "";
	return baseURL.toString();
    }

    void setDocumentBaseString(String p_base) throws MalformedURLException {

	// Ignore calls made while setDocumentBase() is notifying
	// the property change listeners.
	if (baseChangeFlag)
	    return;

	prevURL = baseURL;
	if (baseURL == null)
	    baseURL = new URL(p_base);
	else
	    baseURL = new URL(baseURL, p_base);

	setDocumentBase(baseURL);
    }


    /**
     * Drops the children or the document and leaves an empty frameset.
     */
    void restart() {
	removeFrames();

	isFrameset = true;
    }

    private void setCurrentLocation(String location, String postData, Point pos) {
	if (isFrameset) {
	    // A frameset is first cleared into a leaf by htmlAppend, so no same-file check applies.
	    htmlAppend(location, postData);	    
            if (pos != null)
		doc.setWaitForPos(pos);
	    return;
	}

	URL url = null;
	try {
	    url = new URL(baseURL, location);
	} catch (MalformedURLException ex) {}

	// With no post data, a link to the loaded file only moves to the reference or position and
	// does not reload.
	if ((postData == null)
	    // Same file, e.g. a jump to a reference
	    && BrowserTools.sameFile(url, baseURL)) {
	    // Don't reload

	    prevURL = baseURL;
	    // The base moves to the new reference and the document only repositions.
	    setDocumentBase(url);
	    doc.setWaitForRef(baseURL);
	    if (pos != null)
		doc.setWaitForPos(pos);
	    doc.finalDocumentDimension(false);
	} else {
	    // Other files, or any post data, clear the document and reload it.
	    htmlClear();
	    htmlAppend(location, postData);
	    if (pos != null)
		doc.setWaitForPos(pos);
	}
    }

    void setCurrentLocation(String location, String postData) {
	setCurrentLocation(location, postData, null);
    }

    void htmlClear() {
	// A frameset becomes a leaf with a fresh auto-scrolling document and no base. A leaf just ends
	// its document and begins a new one.
	if (isFrameset) {
	    baseURL = null;
	    removeFrames();
	    isFrameset = false;
	    doc = new DocumentFrame(this, DocumentFrame.SCROLL_AUTO);
	    parent.add(doc);
	    parent.validate();
	} else {
	    doc.htmlEndDocument();
	    doc.htmlBeginDocument();
	}

	setDocumentTitle("empty");
    }

    void dispose() {
	removeFrames();
    }

    /**
     * The string is read as text/html with its length known up front.
     */
    void htmlAppend(String html) {
	if (isFrameset)
	    htmlClear();
	
	Reader r = new StringReader(html);
	doc.htmlAppend(r, "text/html", html.length());
    }

    void htmlAppend(Reader r, String contentType) {
	if (isFrameset)
	    htmlClear();

	// -1 passes an unknown length for reader content.
	doc.htmlAppend(r, contentType, -1);
    }

    void setDisplayMalformedURLError(boolean p_disp) {
	fDisplayMalformedURLError=p_disp;
    }

    void htmlAppend(String location, String postData) {
	if (isFrameset)
	    htmlClear();
	
	try {
	    setDocumentBaseString(location);
	} catch (MalformedURLException u) {
	    // The base is cleared so the cache lookup and the load below are skipped.
	    baseURL = null;

	    if (fDisplayMalformedURLError) {
		//Show the User that the URL is malformed
		htmlAppend("Malformed URL :"+location+"<br>cannot load");
	    }

	    return;
	}

	// The resolved location serves as the title, which only takes effect for "_top".
	setDocumentTitle(getDocumentBaseString());

	LexCache cache = Browser.getLexCache();

	// The cache is used only for loads without post data of a successfully parsed URL.
	if (cache != null && baseURL != null // i.e. not error
	    && postData == null) {
	    LexCacheCell lexc = cache.getCachedURL(baseURL);

	    // On a cache hit the cached lexical content is used instead of fetching, and the reference
	    // is still honoured.
	    if (lexc != null) {
		doc.htmlAppend
		    (lexc,
		     lexc.getMimeType(),
		     lexc.getLength());

		doc.setWaitForRef(baseURL);
		return;
	    }//if cached
	}//if cache

	// Reached for post data, a missing cache or a miss.
	doc.htmlAppend(baseURL, postData);
    }

    void htmlWait(boolean p_bval) {
	if (doc != null)
	    doc.htmlWait(p_bval);
    }

    void htmlInterrupt() {
	if (doc != null)
	    doc.htmlInterrupt();
    }

    void printDoc(PrintJob pj) {
	if (!isFrameset && doc != null)
	    doc.printDoc(pj);
    }

    void setScrollPosition(int x, int y) {
        if (!isFrameset && doc != null)
            doc.setScrollPosition(x,y);
    }

    /**
     * A frameset or a frame without a document reports zero.
     */
    Point getScrollPosition() {
        if (!isFrameset && doc != null)
            return doc.getScrollPosition();
        else
            return new Point(0,0);
    }

    Dimension getDocumentSize() {
        if (!isFrameset && doc != null)
            return doc.getDocumentSize();
        else
            return new Dimension(0,0);
    }

    Dimension getViewportSize() {
        if (!isFrameset && doc != null)
            return doc.getViewportSize();
        else
            return new Dimension(0,0);
    }


    // *****************************************************
    // Parsing of a frameset --> creating the various frames
    // *****************************************************

    void parseBeginFrameset(int[] colValues,
			    int[] colTypes,
			    int[] rowValues,
			    int[] rowTypes) {

	// A nested frameset takes its generated name from the innermost open frameset, or from this
	// node.
	FrameInfo parentFrame = this;

        if (!framesetStack.empty()) {
            parentFrame = (FrameInfo) framesetStack.peek();
        }

	FrameInfo newframe = new FrameInfo(parent, 
					   makeFrameName(parentFrame),
					   colValues,
					   colTypes,
					   rowValues,
					   rowTypes);

        framesetStack.push(newframe);
    }

    void parseEndFrameset() {

        // When the innermost frameset closes, it joins its enclosing one. If no frameset is open
        // any more, it replaces this node's children and any document.
        if (!framesetStack.empty()) {
            FrameInfo f = (FrameInfo) framesetStack.pop();

            if (!framesetStack.empty()) {
                ((FrameInfo) framesetStack.peek()).addFrame(f);
            } else {

		if (isFrameset)
		    removeFrames();

                isFrameset = true;
		frames.addElement(f);

		if (doc != null) { // First time frameset
		    // The old document leaves the container and the layout is redone before the document
		    // is ended.
		    parent.remove(doc);
		    DocumentFrame old = doc;
		    doc = null;
		    parent.validate();
		    old.htmlEndDocument();
		}
            }
        }
    }

    void parseAddFrame(String SRC, String name, 
		       int marginwidth,
		       int marginheight,
		       int scrolling) {
	FrameInfo parentFrame = this;

        if (!framesetStack.empty()) {
            parentFrame = (FrameInfo)framesetStack.peek();
        }

	try {
	    // Negative arguments mean the attribute was absent. Scrolling becomes auto, both margins
	    // missing become 10 each, and one missing becomes 0: for example 5 and -1 give 5 and 0.
	    if (scrolling < 0)
		scrolling = DocumentFrame.SCROLL_AUTO;

	    if (marginwidth < 0 
		&& marginheight < 0) {
		marginwidth=10; // Default value
		marginheight=10;
	    } else {
		if (marginwidth < 0)
		    marginwidth=0;
		if (marginheight < 0)
		    marginheight=0;
	    }

	    // SRC is resolved against this node's base, and a malformed one makes the frame be
	    // skipped.
	    URL sourceURL = new URL(getDocumentBase(), SRC);

	    // Frames beyond the grid capacity are dropped before a FrameInfo is built, since its
	    // constructor starts loading. For example 2 columns by 3 rows hold 6.
	    if (parentFrame.frames.size()
		>= parentFrame.colValues.length
		* parentFrame.rowValues.length) {
		return;
	    }
	    
	    if (name == null)
		name  = makeFrameName(parentFrame);

	    FrameInfo fi = new FrameInfo
		(parent,
		 sourceURL.toString(), 
		 name,
		 null,
		 marginwidth,
		 marginheight,
		 scrolling);

	    parentFrame.addFrame(fi);
	} catch (MalformedURLException u) {
	    return;
	}
    }

    private void addFrame(FrameInfo frame) {
	if (!isFrameset)
	    return;

	// Holds the same capacity rule for framesets closed by parseEndFrameset.
	if (frames.size() < (colValues.length * rowValues.length))
	    frames.addElement(frame);
    }

    /**
     * Frameset children are cleared recursively and the vector replaced, and a leaf ends and
     * removes its document. Either way, generated names restart at #0.
     */
    private void removeFrames() {
	if (isFrameset) {
	    int length = frames.size();
	    for (int i = 0; i < length; i++) {
		FrameInfo fi = (FrameInfo) frames.elementAt(i);

		fi.removeFrames();
	    }
	    frames = new Vector();
	} else if (doc != null) {
	    doc.htmlEndDocument();
	    parent.remove(doc);
	    doc = null;
	}

	frameNameCounter = 0;
    }

    // *****************
    // doLayout
    // *****************
    void doLayout(int x, int y, int width, int height) {
	if (isFrameset)
	    doLayoutFrameset(x, y, width, height);
	else
	    doLayoutFrame(x, y, width, height);
    }

    private void doLayoutFrame(int x, int y, int width, int height) {
	if (doc != null)
	    doc.setBounds(x, y, width, height);
    }

    /**
     * Fixed and percent columns are taken from the width first, and the remainder goes to relative
     * columns in proportion. Example: width 800 with 200px, 1* and 3* gives rest 600 and columns
     * 200, 150, 450.
     */
    private void doLayoutFrameset(int x, int y, int width, int height) {
	int cols[] = new int[colValues.length];

	int rest = width;

	int totalRelative = 0;

	for (int i = 0; i < colValues.length; i++) {
	    if (colTypes[i] == 1) {
		cols[i] = (width*colValues[i]) / 100;
		rest -= cols[i];
	    } else if (colTypes[i] == 2) {
		totalRelative += colValues[i];
		cols[i] = 0;
	    } else {
		cols[i] = colValues[i];
		rest -= colValues[i];
	    }
	}

	if (rest > 0 && totalRelative > 0) {
	    for (int i = 0; i < colValues.length; i++) {
		if (colTypes[i] == 2) {
		    cols[i] = (rest*colValues[i]) / totalRelative;
		}
	    }
	} else if (rest != 0) {
	    for (int i = 0; i < colValues.length; i++) {
		cols[i] += rest * cols[i] / (width - rest);
	    }
	}

	// Rows are sized by the same two-pass rule applied to the height.
	int rows[] = new int[rowValues.length];

	rest = height;

	totalRelative=0;

	for (int i = 0; i < rowValues.length; i++) {
	    if (rowTypes[i] == 1) {
		rows[i] = (height*rowValues[i]) / 100;
		rest -= rows[i];
	    } else if (rowTypes[i] == 2) {
		totalRelative += rowValues[i];
		rows[i] = 0;
	    } else {
		rest -= rowValues[i];
		rows[i] = rowValues[i];
	    }
	}
	
	if (rest > 0 && totalRelative > 0) {
	    for (int i = 0; i < rowValues.length; i++) {
		if (rowTypes[i] == 2) 
		    rows[i] = (rest*rowValues[i]) / totalRelative;
	    }
	} else if (rest != 0) {
	    for (int i = 0; i < rowValues.length; i++) {
		rows[i] += rest * rows[i] / (height-rest);
	    }
	}

	int fsize = frames.size();
	int col = 0;
	int row = 0;
	int nx = x;
	int ny = y;
	// Children fill the grid row by row, left to right, and nx returns to x at each new row.
	for (int i = 0; i < fsize; i++) {
	    FrameInfo fi = (FrameInfo)(frames.elementAt(i));

	    fi.doLayout(nx,ny, cols[col], rows[row]);

	    nx += cols[col];
	    col++;
	    if (col >= cols.length){
		col = 0;
		nx = x;
		ny += rows[row];
		row++;
	    }
	}
    }

    /**
     * A frameset has no document to search and reports -1.
     */
    int search(int prevHit, String s) {
	if (isFrameset) {
	    return -1;
	} else {
	    return doc.search(prevHit, s);
	}
    }

    int highlightAllKeywords(String[] p_list) {
	if (isFrameset) {
	    return -1;
	} else {
	    return doc.highlightAllKeywords(p_list);
	}
    }

    String getSelectedText() {
	if (!isFrameset && doc != null)
	    return doc.getSelectedText();
	else
	    return "";
    }

    String getParsingProgress() {
	return progress;
    }

    void passParsingProgress(int currentCell, int totalCells) {
	// Example: cell 3 of 10 in the frame "main" gives "3 10 main".
	progress = 
	    currentCell + " " + 
	    totalCells + " " + name;
	parent.firePropertyChange("parsingProgress", null, progress);
    }

    void passMouseOverLink(int type, String url, String target, 
			   String post, MouseEvent evt) {
	// "_self" becomes this frame's name, and target must not be null.
	if (target.equals("_self"))
	    target = name;

	// Assume that document base is correctly set
	try {
	    if (url.startsWith("#")) { // resolve references against the current file
		url = baseURL.getFile() + url;
	    }

	    url = (new URL(baseURL, url)).toString();
	} catch (MalformedURLException u) {
	    // keep the url as given
	}

	MouseOverLinkEvent e =
	    new MouseOverLinkEvent
	    (type, url, target, post, evt);

	parent.fireMouseOverLink(e);
    }

    void passScrollPosition() {
	//only report the scroll position if current frame is in frame-focus
	if ((parent.getCurrentFrame()).equals(name))
	    parent.firePropertyChange
	       ("scrollPosition", null, 
		getScrollPosition());
    }

    void showStatus(String s) {
	parent.setStatusString(s);
    }


    void processEvent(AWTEvent e) {
	parent.processEvent(e);
    }

    URL getReferer() {
	return prevURL;
    }

    // *************************************************

    private DocumentFrame doc;
    /**
     * Margins stay at 10 unless the frame constructor sets them.
     */
    private int marginWidth = 10, marginHeight = 10;
    /**
     * The default single 100% cell lets a frameset built by the root constructor hold exactly one
     * frame.
     */
    private int colValues[] = {100}; 
    private int colTypes[]  = {1};
    private int rowValues[] = {100};
    private int rowTypes[]  = {1};
    private Vector frames = new Vector();


    int getMarginWidth() {
	return marginWidth;
    }


    int getMarginHeight() {
	return marginHeight;
    }

    private String makeFrameName(FrameInfo parentFrame) {
        // Names are the parent's name, "#" and that parent's own counter, for example "_top#0" and
        // then "_top#1".
        String s = parentFrame.getName() + "#" + parentFrame.frameNameCounter;

        parentFrame.frameNameCounter++;

        return s;
    }

}
