package ice.htmlbrowser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.Reader;
import java.net.URL;

/**
 * A panel that shows one DocContainer, either inside a java.awt.ScrollPane or with its own
 * horizontal and vertical Scrollbars, and handles keys, focus and mouse presses for itself and the
 * document.
 */
class DocumentFrame extends Panel
    implements AdjustmentListener, KeyListener, MouseListener, FocusListener {

    /**
     * scrollMode is one of SCROLL_AUTO, SCROLL_YES or SCROLL_NO; SCROLL_CUSTOM_CONTROLS in
     * Document.defaultScrollMode overrides it.
     */
    DocumentFrame(FrameInfo fInfo, int scrollMode) {
	int mode = Document.defaultScrollMode;
	// SCROLL_CUSTOM_CONTROLS: scrolling is switched off for every frame
	if ((mode & Document.SCROLL_CUSTOM_CONTROLS) != 0) scrollMode = SCROLL_NO;
	scrollType = scrollMode;
	frame = fInfo;
	setLayout(new BorderLayout());

	// SCROLL_SCROLLPANE: use a java.awt.ScrollPane instead of separate scrollbars
	if ((mode & Document.SCROLL_SCROLLPANE) != 0) {
	    int scroll_flag = ScrollPane.SCROLLBARS_AS_NEEDED;
	    if (scrollType == SCROLL_YES) scroll_flag = ScrollPane.SCROLLBARS_ALWAYS;
	    else if (scrollType == SCROLL_NO) scroll_flag = ScrollPane.SCROLLBARS_NEVER;
	    scrollPane = new ScrollPane(scroll_flag);
	}
	else scrollPane = null;

	doc = new DocContainer(frame, this);

	if (scrollPane == null) {
	    add("Center", doc);
	    // In pJavaMode no scrollbars are made, so scrollH and scrollV stay null. Both are always
	    // set together, which is why later code tests only scrollH before using scrollV.
	    if (!Document.pJavaMode) {
		setHAdjuster(new Scrollbar(Scrollbar.HORIZONTAL));
		setVAdjuster(new Scrollbar(Scrollbar.VERTICAL));
	    }
	}
	else {
	    scrollPane.add(doc);
	    add("Center", scrollPane);
	}

	addKeyListener(this);
	addFocusListener(this);
	doc.addKeyListener(this);
	doc.addFocusListener(this);
	doc.addMouseListener(this);
    }

    /** isScrollPane returns true if the document uses a java.awt.ScrollPane.
     */
    boolean isScrollPane() {
	if (scrollPane == null) return false;
	return true;
    }

    /** htmlBeginDocument starts a new, empty HTML document and scrolls back
     * to the top left corner.
     */
    void htmlBeginDocument() {
	doc.htmlBeginDocument();

	if (scrollPane != null) {
	    scrollPane.setScrollPosition(0,0);
	}
	else {
	    if (scrollH != null) {
		// In auto mode finalDocumentDimension may have hidden the vertical bar; it is shown again
		// and laid out before the next document arrives.
		if (scrollType == SCROLL_AUTO && !scrollV.isVisible()) {
		    scrollV.setVisible(true);
		    doLayout();
		}
		scrollH.setValue(0);
		scrollV.setValue(0);
	    }
	}
    }

    /** htmlEndDocument ends the current HTML document.
     */
    void htmlEndDocument() {
	doc.htmlEndDocument();
    }

    /** htmlWait waits until parsing is done, and with waitForImages until the images are loaded.
     */
    void htmlWait(boolean waitForImages) {
	doc.htmlWait(waitForImages);
    }

    /** htmlInterrupt interrupts loading of the document.
     */
    void htmlInterrupt() {
	doc.htmlInterrupt();
    }

    /** htmlAppend appends HTML data to the document.
     * @param r Reader to read from.
     * @param contentType Content type of the source.
     * @param len Number of characters to read.
     */
    void htmlAppend(Reader r, String contentType, int len) {
	doc.htmlAppendReader(r, contentType, len);
    }

    /** htmlAppend appends HTML data to the document from a URL
     * @param url URL to fetch the document from
     * @param postData Data posted to the URL, or null.
     */
    void htmlAppend(URL url, String postData) {
	doc.htmlAppendURL(url, postData);
	setWaitForRef(url);
    }

    /** setWaitForRef remembers the URL whose anchor is scrolled to by a later
     * finalDocumentDimension call. URLs without an anchor are ignored.
     * @param url URL to set anchor from.
     */
    void setWaitForRef(URL url) {
	// A null URL or one without an anchor leaves any earlier waitForRef in place rather than
	// clearing it.
	if (url == null) {
	}
	else if (url.getRef() == null) {
	}
	else waitForRef = url;
    }

    /** setWaitForPos sets a different Point for the scroll position, to be used
     * after the next finalDocumentDimension call. It is only used once.
     * @param p Point to scroll to.
     */
    void setWaitForPos(Point p) {
	waitForPos = p;
    }

    private void setHAdjuster(Scrollbar scH) {
	int fm = getSize().width;
	// Before the first layout the width can be 0; clamping to 1 keeps the maximum and visible
	// amount positive.
	if (fm < 1) fm = 1;

	scH.setMaximum(fm);
	scH.setVisibleAmount(fm);
	scH.setMinimum(0);
	scH.setValue(0);
	scH.setUnitIncrement(20);
	scH.addAdjustmentListener(this);

	// When a bar is replaced, the document is scrolled to the old bar values so the view does not
	// move.
	if (scrollH != null) {
	    int x = scrollH.getValue();
	    remove(scrollH);
	    if (scrollV != null) {
		int y = scrollV.getValue();
		doc.scrollTo(x, y);
	    }
	}

	scrollH = scH;
	add("South", scrollH);
	// The horizontal bar starts hidden unless SCROLL_YES, while the vertical bar starts hidden
	// only for SCROLL_NO, so auto mode begins with a vertical bar.
	if (scrollType != SCROLL_YES) scrollH.setVisible(false);
    }

    private void setVAdjuster(Scrollbar scV) {
	int fm = getSize().height;
	if (fm < 1) fm = 1;

	scV.setMaximum(fm);
	scV.setVisibleAmount(fm);
	scV.setMinimum(0);
	scV.setValue(0);
	scV.setUnitIncrement(20);
	scV.addAdjustmentListener(this);

	if (scrollV != null) {
	    int y = scrollV.getValue();
	    remove(scrollV);
	    if (scrollH != null) {
		int x = scrollH.getValue();
		doc.scrollTo(x, y);
	    }
	}

	scrollV = scV;
	add("East", scrollV);
	if (scrollType == SCROLL_NO) scrollV.setVisible(false);	
    }

    private boolean cancel_flag = false;
    private Dimension printPage;

    /**
     * pJob.end() runs in finally, so the job is ended even if the dialog throws.
     */
    void printDoc(PrintJob pJob) {
	if (pJob == null) return;
	try {
	    new PrintDialog(this, pJob).show();
	}
	finally {
	    pJob.end();
	}
    }

    void cancelPrint() {
	cancel_flag = true;
    }

    /**
     * Prints the document page by page. Margins may be overridden by system properties; one
     * malformed value leaves it and all later ones at their defaults. Example: a 612x792 page with
     * default margins gives a 572x762 printable area.
     */
    void printPages(PrintJob pJob, Label printStatus) {
	int printMarginLeft = 10;
	int printMarginRight = 30;
	int printMarginTop = 10;
	int printMarginBottom = 20;

	try {
	    // Read system properties (default or specified at command line)
	    String prop;
	    prop = System.getProperty("ice.htmlbrowser.printMarginLeft");
	    if (prop != null) printMarginLeft = Integer.parseInt(prop);
	    prop = System.getProperty("ice.htmlbrowser.printMarginRight");
	    if (prop != null) printMarginRight = Integer.parseInt(prop);
	    prop = System.getProperty("ice.htmlbrowser.printMarginTop");
	    if (prop != null) printMarginTop = Integer.parseInt(prop);
	    prop = System.getProperty("ice.htmlbrowser.printMarginBottom");
	    if (prop != null) printMarginBottom = Integer.parseInt(prop);
	}
	catch (Exception e) { }

	htmlWait(true);
	Point pMin = doc.getScrollPosition();
	printPage = pJob.getPageDimension();
	printPage.width  -= (printMarginLeft + printMarginRight);	// printing margin
	printPage.height -= (printMarginTop + printMarginBottom); 	// printing margin
	int pageSliceAdjust = 0;
	// On systems with '/' as the file separator, each page slice is cut 40 pixels shorter.
	if (File.separatorChar == '/') pageSliceAdjust = -40;	// Unix-like systems

	cancel_flag = false;
	// While print_flag is set, scrollbar events and dimension updates are ignored and
	// getViewportSize returns the page size, so the layout below uses the page width.
	print_flag = true;
	setLayoutDone(false);
	doc.doLayout();
	try {
	    htmlWait(true);
	    doc.moveComponentBoxes();
	    // Waits half a second after moving the component boxes; an interrupt only ends the wait
	    // early.
	    Thread.sleep(500);
	}
	catch (InterruptedException e) { }

	Component[] compBoxes = doc.getComponents();

	Dimension dMax = getDocumentSize();
	int y1 = 0;
	int y2 = 0;
	int pageCount = 1;
	Rectangle rClip = new Rectangle(printPage);
	rClip.x = printMarginLeft;
	rClip.y = printMarginTop;
	// Each pass prints the slice y1..y2 as one page. cancelPrint is checked only before a page
	// starts.
	while (y1 < dMax.height) {
	    if (cancel_flag) break;

	    y2 = doc.findPageBreak(y1, printPage.height + pageSliceAdjust);
	    Graphics gBuffer = pJob.getGraphics();
 
	    rClip.height = y2 - y1;
	    gBuffer.setClip(rClip);
 
	    // Shifts the slice starting at y1 to the top margin, adding back the screen scroll
	    // position pMin.
	    gBuffer.translate(printMarginLeft+pMin.x, printMarginTop-y1+pMin.y);
	    printStatus.setText("Printing page " + pageCount);
	    doc.print(gBuffer);

	    // Print Component Boxes...
	    for (int i = 0; i < compBoxes.length; i++) {
		Component cb = compBoxes[i];
		// Component boxes are painted separately into sub-graphics at their own locations on the
		// translated page.
		Graphics gBuffer2 = gBuffer.create(cb.getLocation().x, cb.getLocation().y,
						   cb.getSize().width, cb.getSize().height);
		cb.printAll(gBuffer2);
		gBuffer2.dispose();
	    }

	    gBuffer.dispose();
	    y1 = y2;
	    pageCount++;
	}
	// The layout is redone for the screen once print_flag is cleared.
	print_flag = false;
	doc.doLayout();
	printStatus.setText("Printing completed");
    }

    /**
     * An AdjustmentListener for Horizontal and Vertical Scrollbars.
     * @param ae Adjustment Event.
     */
    public synchronized void adjustmentValueChanged(AdjustmentEvent ae) {
	if (print_flag) return;
	if (scrollH != null) doc.scrollTo(scrollH.getValue(), scrollV.getValue());
    }

    /** A MouseListener for doc. */
    public void mouseReleased(MouseEvent e) { }
    public void mousePressed(MouseEvent e) { requestFocus(); }
    public void mouseClicked(MouseEvent e) { }
    public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }

    /*+ A KeyListener for this and doc. */
    public void keyTyped(KeyEvent ev) { }
    public void keyReleased(KeyEvent ev) { }
    public void keyPressed(KeyEvent ev) {
	int k = ev.getKeyCode();
	// Page keys and space move by one viewport height, arrow keys by 20 pixels. Ctrl+X copies just
	// like Ctrl+C and removes nothing.
	Point pt = getScrollPosition();

	switch (k) {
	case KeyEvent.VK_PAGE_UP:
	    setScrollPosition(pt.x, pt.y - getViewportSize().height);
	    break;
	case KeyEvent.VK_PAGE_DOWN:
	case KeyEvent.VK_SPACE:
	    setScrollPosition(pt.x, pt.y + getViewportSize().height);
	    break;
	case KeyEvent.VK_UP:
	    setScrollPosition(pt.x, pt.y - 20);
	    break;
	case KeyEvent.VK_DOWN:
	    setScrollPosition(pt.x, pt.y + 20);
	    break;
	case KeyEvent.VK_LEFT:
	    setScrollPosition(pt.x - 20, pt.y);
	    break;
	case KeyEvent.VK_RIGHT:
	    setScrollPosition(pt.x + 20, pt.y);
	    break;
	case KeyEvent.VK_C:
	case KeyEvent.VK_X:
	    if (ev.isControlDown()) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Clipboard clipboard = toolkit.getSystemClipboard();
		String selectedText = getSelectedText();
		StringSelection selectionContents = new StringSelection(selectedText);
		clipboard.setContents(selectionContents, selectionContents);
	    }
	    break;
	}
    } 
 
    /** A FocusListener for this and doc.
     */
    public void focusGained(FocusEvent e) { Document.activeFrameInfo = frame; }
    public void focusLost(FocusEvent e) { }

    /** isFocusTraversable() */
    public boolean isFocusTraversable() { return true; }

    /** addNotify() requests the focus once the peer exists. */
    public void addNotify() {
	super.addNotify();
	requestFocus();
    }

    /** doLayout() marks the layout as not done before laying out the panel.
     */
    private boolean print_flag = false;
    public void doLayout() {
	setLayoutDone(false);
	// With a ScrollPane, doc is invalidated so it is laid out again inside the pane.
	if (scrollPane != null) doc.invalidate();
	super.doLayout();
    }

    /** firstDocumentDimension marks that a repaint is pending.  */
    private boolean repaint_flag = false;
    void firstDocumentDimension() {
	if (print_flag) return;
	repaint_flag = true;
    }

    /** updateDocumentDimension sets the Scrollbars (if not using a ScrollPane).
     * doc.repaint() will repaint the new page part.
     */
    private int update_counter;
    void updateDocumentDimension(int docWidth, int docHeight) {
	if (print_flag) return;
	if (scrollPane != null) return;

	// Avoid setting the scrollbars too often
	if (update_counter > 0) {
	    update_counter--;
	    return;
	}
	else update_counter = 100;

	Dimension vp = getViewportSize();
	Point pt = getScrollPosition();

	if (scrollH != null) {
	    scrollH.setValue(pt.x);
	    scrollH.setBlockIncrement(vp.width);
	    scrollH.setVisibleAmount(vp.width);
	    scrollH.setMaximum(Math.max(docWidth, 1));

	    scrollV.setValue(pt.y);
	    scrollV.setBlockIncrement(vp.height);
	    scrollV.setVisibleAmount(vp.height);
	    scrollV.setMaximum(Math.max(docHeight, 1));
	}
	
	// Repaint once the loaded part fills the visible area
	if (docHeight >= pt.y+vp.height && repaint_flag) {
	    repaint_flag = false;
	    doc.repaint();
	}
    }

    /** getDocumentSize returns a Dimension object for the width and height
     * of the current document.
     * @return Size of the document.
     */
    Dimension getDocumentSize() {
	return doc.getHTMLDocumentSize();
    }

    /** getViewportSize returns a Dimension object for the size of the viewport.
     * @return Size of the viewport.
     */
    Dimension getViewportSize() {
	if (scrollPane != null) {
	    return scrollPane.getViewportSize();
	}
	else {
	    // While printing, the viewport is the printable page area.
	    if (print_flag) return printPage;
	    return doc.getSize();
	}
    }

    /** getScrollPosition returns the Point of the origin of the viewport
     * @return Point of the origin of the viewport.
     */
    Point getScrollPosition() {
	if (scrollPane != null) return scrollPane.getScrollPosition();
	return doc.getScrollPosition();
    }

    /** setScrollPosition sets the requested horizontal and vertical scroll positions.
     * @param x X offset of top left.
     * @param y Y offset of top left.
     */
    void setScrollPosition(int x, int y) {
	if (scrollPane == null) {
	    if (scrollH != null) {
		scrollH.setValue(x);
		scrollV.setValue(y);
		// The values are read back because Scrollbar clamps them to its range.
		doc.scrollTo(scrollH.getValue(), scrollV.getValue());
	    }
	    else doc.scrollTo(x, y);
	}
	else {
	    scrollPane.setScrollPosition(x, y);
	    frame.passScrollPosition();
	}
    }

    /** search looks for a keyword in the document, after the previous hit.
     * @param prevHit Token of the previous hit, as returned by the last search; 0 or less for none.
     * @param keyword Keyword string.
     */
    int search(int prevHit, String keyword) {
	return doc.search(prevHit, keyword);
    }

    /** highlightAllKeywords highlights all occurences of an array of keywords in a
     * document.
     * @param keywords Keyword strings.
     */
    int highlightAllKeywords(String[] keywords) {
	return doc.highlightAllKeywords(keywords);
    }

    /** getSelectedText.
     * @return Selected text.
     */
    String getSelectedText() {
	return doc.getSelectedText();
    }

    /** finalDocumentDimension sets the Scrollbars, scrolls to the correct position
     * (taking into account waitForRef or waitForPos settings), performs a re-layout
     * if required, then repaints.
     * enableChanges forces the final scroll when a repaint is pending and clears
     * waitForRef after use.
     */
    void finalDocumentDimension(boolean enableChanges) {
	// During printing only the done flag is set; scrolling and the bars are left alone.
	if (print_flag) {
	    setLayoutDone(true);
	    return;
	}
	Dimension d = getDocumentSize();
	Dimension vp = getViewportSize();

	if (scrollPane != null) {
	    // doc is sized to the whole document so the ScrollPane can scroll across all of it.
	    doc.setSize(d);
	    scrollPane.doLayout();
	    doc.moveComponentBoxes();
	    // An explicit position takes priority over an anchor, and both are cleared once used.
	    if (waitForPos != null) {
		setScrollPosition(waitForPos.x, waitForPos.y);
		waitForPos = null;
		waitForRef = null;
	    }
	    if (waitForRef != null) {
		// Expect to jump to location using anchor "XX" in URL
		Point p = doc.getAnchorPosition(waitForRef);
		if (p != null) setScrollPosition(p.x, p.y);
		waitForRef = null;
	    }
	    repaint_flag = false;
	    doc.repaint();
	    return;
	}

	boolean flag_h = false;
	boolean flag_v = false;
	// Auto mode: bars are shown or hidden and the viewport is adjusted by their thickness. The
	// horizontal bar is settled first, so the vertical test uses the corrected height; a vertical
	// change does not re-test the horizontal bar.
	if (scrollType == SCROLL_AUTO && scrollH != null) {
	    if (d.width <= vp.width) {
		if (scrollH.isVisible()) {
		    scrollH.setValue(0);
		    scrollH.setVisible(false);
		    vp.height += scrollH.getSize().height;
		    flag_h = true;
		}
	    }
	    else {
		if (!scrollH.isVisible()) {
		    scrollH.setVisible(true);
		    vp.height -= scrollH.getSize().height;
		    flag_h = true;
		}
	    }
	    if (d.height <= vp.height) {
		if (scrollV.isVisible()) {
		    scrollV.setValue(0);
		    scrollV.setVisible(false);
		    vp.width += scrollV.getSize().width;
		    flag_v = true;
		}
	    }
	    else {
		if (!scrollV.isVisible()) {
		    scrollV.setVisible(true);
		    vp.width -= scrollV.getSize().width;
		    flag_v = true;
		}
	    }
	}

	// A maximum of 0 (an empty document) would lower a bar's minimum to -1 for good
	if (scrollH != null) {
	    scrollH.setMaximum(Math.max(d.width, 1));
	    scrollH.setValue(getScrollPosition().x);
	    scrollH.setBlockIncrement(vp.width);
	    scrollH.setVisibleAmount(vp.width);

	    scrollV.setMaximum(Math.max(d.height, 1));
	    scrollV.setValue(getScrollPosition().y);
	    scrollV.setBlockIncrement(vp.height);
	    scrollV.setVisibleAmount(vp.height);
	}

	// A new layout is required if a scrollbar has been added or removed: of the panel, then of the
	// boxes for the new view width
	if (flag_h || flag_v) {
	    doLayout();
	    doc.doLayout();
	}

	// After the re-layout, reset the horizontal scrollbar's settings.
	Point pt = getScrollPosition();
	// pt2 is the target position; only its y is replaced by waitForPos or an anchor.
	Point pt2 = new Point(pt);
	if (flag_h && scrollH != null && scrollH.isVisible()) {
	    scrollH.setValue(pt.x);
	    scrollH.setVisibleAmount(vp.width);
	    scrollH.setMaximum(Math.max(d.width, 1));
	    scrollH.setBlockIncrement(vp.width);
	}

	if (waitForPos != null) {
	    pt2.y = waitForPos.y;
	    waitForPos = null;
	    waitForRef = null;
	}
	if (waitForRef != null) {
	    Point p = doc.getAnchorPosition(waitForRef);
	    if (p != null) pt2.y = p.y;
	    // Without enableChanges the anchor is kept and looked up again on the next call.
	    if (enableChanges) waitForRef = null;
	}

	// scroll to correct position
	if (scrollH != null) {
	    scrollH.setUnitIncrement(20);
	    scrollV.setUnitIncrement(20);
	}
	// The jump happens only when a bar changed, the target differs, or a pending repaint is
	// allowed to run.
	if ((enableChanges && repaint_flag) || flag_v || flag_h || (pt.x != pt2.x || pt.y != pt2.y)) {
	    if (scrollH != null) {
		scrollH.setValue(pt2.x);
		scrollV.setValue(pt2.y);

		// Need to re-read these values in case they have been normalized
		pt2.x = scrollH.getValue();
		pt2.y = scrollV.getValue();
	    }
	    doc.scrollJumpTo(pt2.x, pt2.y);
	    repaint_flag = false;
	}

	// draw the marks; the end of a layout always does, since a call on another thread (a shortcut
	// of VisDocument.doLayout) may have cleared the flag that the layout's start set
	if (repaint_flag || enableChanges) {
	    doc.repaint();
	    repaint_flag = false;
	}

	// finished
	synchronized (this) {
	    setLayoutDone(true);
	    this.notifyAll();
	}
	if (Document.macMode) doc.repaint();
    }

    /**
     * False from doLayout or the start of printing until finalDocumentDimension finishes.
     */
    private boolean layoutDone = false;
    boolean isLayoutDone() {
	return layoutDone;
    }

    private void setLayoutDone(boolean b) {
	this.layoutDone = b;
    }

    private Point waitForPos;
    private URL waitForRef;
    private FrameInfo frame;
    private int scrollType = SCROLL_AUTO;
    private DocContainer doc;
    private ScrollPane scrollPane;
    private Scrollbar scrollH;
    private Scrollbar scrollV;

    /*+ Scrollpane and scrollview modes */
    static final int SCROLL_AUTO = 0;
    static final int SCROLL_YES = 1;
    static final int SCROLL_NO = 2;

    /*# addParsingListener() sets the parsing listener.*/
    private ICEParsingListener fListener;    
    void addParsingListener(ICEParsingListener fListener) {
	this.fListener = fListener;
    }
    
    boolean isParsingDone(){
	return doc.isParsingDone();
    }
}
