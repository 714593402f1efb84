/*
 * Holds one HTML document as a linked list of boxes, lays it out through a VisDocument and paints
 * it at its own scroll offsets. htmlBeginDocument resets all per-document state and creates a
 * fresh Parser and VisDocument. Content then comes in through htmlAppendReader or htmlAppendURL,
 * and boxes arrive through addBox, which redirectTo can route into nested tables. htmlEndDocument
 * stops the loader, layout and parser threads and releases images. The parsingDone flag, notified
 * on both parse_lock and vis_doc, wakes threads waiting for parsing. Mouse events are turned into
 * document coordinates for hit tests, link reporting, selection and drag scrolling; search,
 * selected-text extraction and print page breaks walk the same box list.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Uses a null layout, so child AWT components are placed by hand. The panel is also its own mouse
 * and motion listener.
 */
class DocContainer extends Panel implements MouseListener, MouseMotionListener {

  /**
   * The started and ended field initializers run before this body, so the htmlBeginDocument call
   * at the end always passes its guard on construction.
   */
  DocContainer(FrameInfo frame, DocumentFrame docFrame) {
    this.setLayout(null);
    this.frame = frame;
    this.docFrame = docFrame;
    fontInfo = frame.getFontInfo();
    cursorLink = new Cursor(Cursor.HAND_CURSOR);
    cursorNormal = new Cursor(Cursor.DEFAULT_CURSOR);
    cursorWait = new Cursor(Cursor.WAIT_CURSOR);
    cursorDefault = cursorNormal;
    addMouseListener(this);
    addMouseMotionListener(this);
    htmlBeginDocument();
  }

  /**
   * started and ended flip together, so begin and end each run only once per document cycle. The
   * initial false/true pair lets the first begin through.
   */
  private boolean started = false;
  private boolean ended = true;
  /**
   * This is the box where the last findPageBreak walk stopped. The next call resumes there unless
   * its start is 0.
   */
  private Box prevPageBreakBox;
  /**
   * This is the box of the last search hit. Its hashCode is the resume token that search returns.
   */
  private Box prevSearchBox;
  private ProcessURL loader;
  private Parser parser;
  private FontInfo fontInfo;

  /**
   * Resets the box list, table stack, image maps, embedded components, image tracker and scroll
   * state. It then ends with parsing marked done, so htmlWait returns at once on an empty
   * document.
   */
  void htmlBeginDocument() {
    if (started || !ended) return;
    started = true;
    ended = false;
    boxListHead = null;
    boxListTail = null;
    boxListCount = 0;
    last_box = null;
    link_box = null;
    backImage = null;
    backImageComplete = false;
    ImageMaps = new Vector();
    Tables = new java.util.Stack();
    box_table = null;
    compBoxes = new Vector();
    compComponents = new Vector();
    // A new MediaTracker per document means htmlWait(true) waits only on images registered since
    // this reset.
    tracker = new MediaTracker(this);
    imagesCache = new Vector();
    newScrollX = newScrollY =
      scrollX = scrollY = 0;
    parser = new Parser(frame, this);
    vis_doc = new VisDocument(docFrame,
                              frame.getMarginWidth(),
                              frame.getMarginHeight());
    loader = null;
    setParsingDone(true, false);
  }

  /**
   * Does nothing unless a document was begun and not yet ended. It leaves the box list in place
   * until the next begin.
   */
  void htmlEndDocument() {
    if (!started || ended) return;
    started = false;
    ended = true;
    if (backImage != null && backImageComplete) {
      backImageComplete = false;
      backImage.flush();
    }
    // Each cached image is removed from the tracker before it is flushed, so a later waitForAll
    // does not wait on it.
    for (int i = 0; i < imagesCache.size(); i++) {
      Image im = (Image)imagesCache.elementAt(i);
      tracker.removeImage(im);
      im.flush();
    }
    imagesCache.removeAllElements();
    if (loader != null) {
      loader.stopThread();
      loader = null;
    }
    vis_doc.stopThread();
    // Parsing is marked done before the parser thread is stopped, which wakes any htmlWait caller
    // and any layout waiter on vis_doc.
    setParsingDone(true, false);
    parser.stopThread();
    {
      Box b = boxListHead;
      while (b != null) {
        if (b instanceof ActiveBox) {
          ActiveBox activeBox = (ActiveBox) b;
          // Each ActiveBox in the top-level list is told to hide before its child components are
          // removed below.
          activeBox.activeHide();
        }
        b = b.getNext();
      }
    }
    // This drops every component added through setAWTComponent. The compBoxes and compComponents
    // vectors are replaced on the next begin.
    this.removeAll();
  }

  void htmlWait(boolean all) {
    // Loop because wait can return early. Interrupts are ignored, and with all set, image loading
    // is also awaited.
    // The flag is tested holding the lock that setParsingDone notifies under, so no notify is lost.
    synchronized (parse_lock) {
      while (!isParsingDone()) try {
        parse_lock.wait();
      }
      catch (InterruptedException e) { }
    }
    // waitForAll covers every image passed to registerImage in this document, the background image
    // included.
    if (all) try {
      tracker.waitForAll();
    }
    catch (InterruptedException ex) { }
  }

/**
 * This is the monitor used only for the parsing-done handshake between setParsingDone and
 * htmlWait, separate from vis_doc's monitor.
 */
private Object parse_lock = new Object();

  /**
   * Parsing is marked pending before the reader is handed over. If setLexReader throws IOException
   * it is marked done again, so htmlWait callers do not block forever. A full layout runs in
   * either case.
   */
  void htmlAppendReader(Reader page, String contentType, int length) {
    try {
      setParsingDone(false, false);
      // ';' is turned into a space so a type like "text/html;charset=UTF-8" can be read as tag
      // parameters.
      Tag urlTag = new Tag(contentType.replace(';', ' '));
      String encoding = urlTag.getStringParam("charset");
      // When the content type has no charset parameter, the frame's default encoding is used.
      if (encoding == null) encoding = frame.getEncoding();
      parser.setLexReader(page, contentType, null, length, encoding);
    }
    catch (IOException ioe) {
      setParsingDone(true, false);
    }
    vis_doc.prepareFullLayout();
    doLayout();
  }

  /**
   * Shows the wait cursor until setParsingDone(true, ...) restores the normal one. The loader
   * thread starts here only if the panel already has a peer; otherwise addNotify starts it later.
   */
  void htmlAppendURL(URL url, String postData) {
    setParsingDone(false, false);
    cursorDefault = cursorWait;
    setDefaultCursor();
    loader = new ProcessURL(frame, this, parser, url, postData);
    if (isDisplayable()) loader.startThread();
  }

  /**
   * Unlike htmlEndDocument, this keeps the box list, images and components, so whatever was parsed
   * so far stays on screen. Active boxes get activeInterrupt rather than activeHide.
   */
  void htmlInterrupt() {
    if (loader != null) {
      loader.stopThread();
      loader = null;
    }
    parser.stopParsing();
    setParsingDone(true, false);
    {
      Box b = boxListHead;
      while (b != null) {
        if (b instanceof ActiveBox) {
          ActiveBox activeBox = (ActiveBox) b;
          activeBox.activeInterrupt();
        }
        b = b.getNext();
      }
    }
  }

/**
 * Written by setParsingDone from whichever thread calls it, and read by htmlWait inside its
 * parse_lock loop.
 */
private boolean parsingDone = false;

  boolean isParsingDone() {
    return parsingDone;
  }

  /**
   * Only a true value has side effects: the cursor goes back to normal, and waiters on vis_doc and
   * parse_lock are woken. With show also set, each top-level ActiveBox gets activeShow. A false
   * value only clears the flag.
   */
  void setParsingDone(boolean r, boolean show) {
    parsingDone = r;
    if (parsingDone) {
      cursorDefault = cursorNormal;
      setDefaultCursor();
      synchronized (vis_doc) {
        vis_doc.notifyAll();
      }
      synchronized (parse_lock) {
        parse_lock.notifyAll();
      }
      if (show) {
        Box b = boxListHead;
        while (b != null) {
          if (b instanceof ActiveBox) {
            ActiveBox activeBox = (ActiveBox) b;
            activeBox.activeShow();
          }
          b = b.getNext();
        }
      }
    }
  }


  /**
   * Starts a loader that htmlAppendURL created while the panel was not yet displayable, now that a
   * peer exists.
   */
  public void addNotify() {
    super.addNotify();
    if (loader != null) loader.startThread();
  }


/**
 * Set true only by imageUpdate after the background has fully loaded and been tiled.
 * clearBackground draws the image only while this is true.
 */
private boolean backImageComplete = false;
private Image backImage;
/**
 * These are the selection colours; setBackground swaps them to contrast with the background
 * brightness.
 */
private Color selColor = Color.white;
private Color selBackColor = Color.black;

/**
 * Head of the top-level box list, linked through Box.setNext. The tail pointer makes appends
 * constant time, and the count is passed to vis_doc.doLayout.
 */
private Box boxListHead;
private Box boxListTail;
private int boxListCount;
/**
 * Holds image maps keyed by the document base resolved with "#name"; getImageMap matches them by
 * URL.
 */
private Vector ImageMaps;
private MediaTracker tracker;
private Vector imagesCache;
/**
 * Parallel to compComponents: index i pairs a box with the AWT component placed at that box's
 * location.
 */
private Vector compBoxes;
private Vector compComponents;
/**
 * The linked box under the pointer, remembered so link-enter and link-leave are reported only when
 * it changes.
 */
private Box link_box;
private VisDocument vis_doc;
private DocumentFrame docFrame;
private FrameInfo frame;
/**
 * newScrollX and newScrollY are the requested offsets, while scrollX and scrollY are the offsets
 * already painted. update moves the painted offsets to the requested ones.
 */
private int newScrollX;
private int newScrollY;
private int scrollX;
private int scrollY;
/**
 * The value -10000 is the marker for no right-button drag scroll in progress.
 */
private int mouseScrollX = -10000;
private int mouseScrollY;
/**
 * Holds earlier redirect targets saved by redirectTo, where null stands for the top-level list.
 */
private java.util.Stack Tables;
private BoxTable box_table;
private Box last_box;
private Cursor cursorLink;
private Cursor cursorNormal;
private Cursor cursorWait;
/**
 * This is the cursor shown off links. It is either cursorNormal or cursorWait, depending on
 * whether a URL load is pending.
 */
private Cursor cursorDefault;


  /**
   * Compares by identity, so setCursor is called only when the cursor actually changes.
   */
  private void setLinkCursor() {
    if ( getCursor() != cursorLink )
      setCursor( cursorLink );
  }

  private void setDefaultCursor() {
    if ( getCursor() != cursorDefault )
      setCursor( cursorDefault);
  }


  // Tables

  void redirectTo(BoxTable box_table) {
    // A non-null table pushes the current target and makes addBox append into that table. A null
    // argument pops back to the previous target. Example: with tables A then B nested, the stack
    // holds null then A; two null calls restore A and then the top-level list. A pop on an empty
    // stack also yields the top-level list.
    if (box_table == null) {
      if (!Tables.empty()) {
        this.box_table = (BoxTable)Tables.pop();
      }
      else {
        this.box_table = null;
      }
    }
    else {
      Tables.push(this.box_table);
      this.box_table = box_table;
    }
  }

  BoxTable getRedirect() {
    return box_table;
  }

  /**
   * While a table is the redirect target, boxes go only into that table and the top-level count is
   * unchanged.
   */
  void addBox(Box newBox) {
    if (box_table != null) {
      box_table.addBox(newBox);
    }
    else if (boxListHead == null) {
      // The first top-level box triggers an immediate full layout when the panel is visible, so
      // content can show before parsing finishes.
      boxListHead = boxListTail = newBox;
      boxListCount = 1;
      if (this.isVisible()) {
        vis_doc.prepareFullLayout();
        doLayout();
      }
    }
    else {
      boxListTail.setNext(newBox);
      boxListTail = newBox;
      if ((++boxListCount & 0x100) == 0x100) {
        synchronized (vis_doc) {
          vis_doc.notifyAll();
        }
      }
    }
    // This runs for table-routed boxes too, so lastBox returns the most recent box wherever it
    // went.
    last_box = newBox;
  }

  Box lastBox() {
    return last_box;
  }

  /**
   * A null component is ignored. The component's position is the box location minus the current
   * scroll, which matches where the box is painted; moveComponentBoxes keeps it there later.
   */
  void setAWTComponent(Box box, Component c) {
    if (c != null) {
      add(c);
      compBoxes.addElement(box);
      compComponents.addElement(c);
      c.setLocation(
        (int)box.location().getX() - scrollX,
        (int)box.location().getY() - scrollY);
    }
  }

  /**
   * The key is the document base resolved with "#" plus the name, so a usemap value of "#name"
   * resolves to an equal URL in getImageMap. A malformed URL returns null and registers nothing.
   */
  ImageMap newImageMap(String name) {
    URL url;
    try {
      url = new URL(getDocumentBase(), "#" + name);
    } catch(MalformedURLException ex) {
      return null;
    }
    ImageMap map = new ImageMap(url);
    ImageMaps.addElement(map);
    return map;
  }

  /**
   * Resolves the name against the document base and returns the first registered map with an equal
   * URL. A name resolving to another file therefore finds nothing.
   */
  ImageMap getImageMap(String name) {
    URL url;
    try {
      url = new URL(getDocumentBase(), name);
    } catch(MalformedURLException ex) {
      return null;
    }
    int size = ImageMaps.size();
    for(int i = 0; i < size; i++) {
      ImageMap map = (ImageMap)ImageMaps.elementAt(i);
      if (url.equals(map.getURL())) {
        return map;
      }
    }
    return null;
  }

  /**
   * Any exception leaves backImage null, so backgrounds fall back to the colour fill. prepareImage
   * with this panel as observer makes imageUpdate see the load finish.
   */
  void setBackgroundImage(String image) {
    try {
      URL url = new URL(getDocumentBase(), image);
      backImage = new BrowserURLLoader(url).getImage();
      backImageComplete = false;
      registerImage(backImage);
      this.prepareImage(backImage, this);
    }
    catch (Exception ex) {
      backImage = null;
    }
  }

  Image getBackgroundImage() {
    return backImage;
  }

  /**
   * Every image shares tracker ID 0, which is what waitForAll in htmlWait waits on.
   */
  void registerImage(Image image) {
    imagesCache.addElement(image);
    tracker.addImage(image, 0);
  }

  void doFullLayout() {
    vis_doc.prepareFullLayout();
    doLayout();
  }

  /**
   * Width comes from the frame's viewport rather than this panel's own size, and it is passed
   * twice to vis_doc.doLayout.
   */
  @Override
  public void doLayout() {
    super.doLayout();
    int width = visSize().width;
    vis_doc.doLayout(boxListHead, boxListCount, width, width);
  }

  private Dimension visSize() {
    return docFrame.getViewportSize();
  }

  /**
   * Returns a new Dimension built from vis_doc's size.
   */
  Dimension getHTMLDocumentSize() {
    return new Dimension(vis_doc.docSize());
  }

  URL getDocumentBase() {
    return frame.getDocumentBase();
  }

  Font getFont(int font) {
    return fontInfo.getFont(font);
  }

  public FontMetrics getFontMetrics(int font) {
    return fontInfo.getFontMetrics(font);
  }

  Color getSelColor() {
    return selColor;
  }

  Color getSelBackColor() {
    return selBackColor;
  }

  /**
   * Returns null when the URL names another file or has no fragment. A fragment that no top-level
   * box claims through getAnchorBox yields (0,0), the top of the document; the scan stops at the
   * first box that returns an anchor.
   */
  Point getAnchorPosition(URL url) {
    if (!(url.sameFile(getDocumentBase())))
        return null;
    String refer = url.getRef();
    if (refer == null)
      return null;
    Box anchor = null;
    for (Box b = boxListHead; b != null && anchor == null; b = b.getNext()) {
      anchor = b.getAnchorBox(refer);
    }
    if (anchor != null)
      return anchor.location();
    else
      return new Point(0, 0);
  }

  /**
   * Re-places every embedded component at its box location minus the current scroll. It must run
   * after each scroll change so components move with the painted content.
   */
  void moveComponentBoxes() {
    int size = compBoxes.size();
    for(int i = 0; i < size; i++) {
      Box box = (Box)compBoxes.elementAt(i);
      Component c = (Component)compComponents.elementAt(i);
      c.setLocation((int)box.location().getX() - scrollX,
                    (int)box.location().getY() - scrollY);
    }
  }

  Point getScrollPosition() {
    return new Point(scrollX, scrollY);
  }

  /**
   * This is a no-op in scroll-pane mode, where the container does the scrolling. Here it only
   * records the target and schedules a repaint; update performs the incremental scroll.
   */
  void scrollTo(int x, int y) {
    if (docFrame.isScrollPane()) return;
    if (scrollX != x || scrollY != y) {
      newScrollX = x;
      newScrollY = y;
      repaint();
    }
  }

  /**
   * Setting the painted and requested offsets together leaves update with nothing to copy, so the
   * next paint redraws the whole view. Components and the frame are updated immediately.
   */
  void scrollJumpTo(int x, int y) {
    if (docFrame.isScrollPane()) return;
    scrollX = newScrollX = x;
    scrollY = newScrollY = y;
    repaint();
    moveComponentBoxes();
    frame.passScrollPosition();
  }

  /**
   * Overriding update skips the default clear before paint, which would defeat the copyArea reuse
   * below. In scroll-pane mode it simply paints.
   */
  public void update(Graphics g) {
    if (docFrame.isScrollPane()) {
      paint(g);
      return;
    }
    boolean doMove = false;
    int w = visSize().width;
    int h = visSize().height;
    // Only one axis is scrolled per update, vertical first, and a horizontal scroll still pending
    // asks for another update. The still-valid pixels are moved with
    // copyArea and the clip is narrowed to the uncovered strip, so paint redraws only that strip.
    // Example: h=400, scrolling down 30 copies rows 30..399 to 0..369 and clips to 370..399. If
    // the shift is not smaller than the viewport, nothing is copied and the whole clip is
    // repainted.
    if (newScrollY != scrollY) {
      if (newScrollY > scrollY) {
        int y = newScrollY - scrollY;
        if (y < h) {
          g.copyArea(0, y, w, h - y, 0, -y);
          g.setClip(new Rectangle(0, h - y, w, y));
        }
      }
      else {
        int y = scrollY - newScrollY;
        if (y < h) {
          g.copyArea(0, 0, w, h - y, 0, y);
          g.setClip(new Rectangle(0, 0, w, y));
        }
      }
      scrollY = newScrollY;
      doMove = true;
    }
    else
    if (newScrollX != scrollX) {
      if (newScrollX > scrollX) {
        int x = newScrollX - scrollX;
        if (x < w) {
          g.copyArea(x, 0, w - x, h, -x, 0);
          g.setClip(new Rectangle(w - x, 0, x, h));
        }
      }
      else {
        int x = scrollX - newScrollX;
        if (x < w) {
          g.copyArea(0, 0, w - x, h, x, 0);
          g.setClip(new Rectangle(0, 0, x, h));
        }
      }
      scrollX = newScrollX;
      doMove = true;
    }
    paint(g);
    // Components are moved and the frame is told the position only when an axis actually changed.
    if (doMove) {
      moveComponentBoxes();
      frame.passScrollPosition();
    }
    // If a vertical step was taken while a horizontal one is still pending, another update is
    // requested to handle X.
    if (newScrollX != scrollX) repaint();
  }

  /**
   * vis_doc paints in document coordinates shifted by the painted scroll offsets, after the clip
   * area has been filled.
   */
  public void paint(Graphics g) {
    clearBackground(g);
    vis_doc.paint(g, scrollX, scrollY);
  }

  private void clearBackground(Graphics g) {
    Rectangle clip = g.getClipBounds();
    // The image is tiled only after imageUpdate has marked it complete; until then the background
    // colour is filled.
    if (backImage != null && backImageComplete) {
      int imw = backImage.getWidth(this);
      int imh = backImage.getHeight(this);
      // Java's % keeps the dividend's sign, so the first tile starts at or left of the clip edge
      // and the grid stays fixed to the document origin. Example: scrollX=100, clip.x=0, imw=64
      // gives -36, so tiles sit at -36, 28, 92, and so on, and document x=64 lands at screen -36.
      int imxs = ((-scrollX-clip.x)%imw) + clip.x;
      int imys = ((-scrollY-clip.y)%imh) + clip.y;
      for(int imy = imys; imy < clip.y +clip.height; imy += imh) {
        for(int imx = imxs; imx < clip.x +clip.width; imx += imw) {
          g.drawImage(backImage, imx, imy, getBackground(), this);
        }
      }
    }
    else {
      try {
        if (clip == null)
          return;
        // Filled, not cleared: a print job's Graphics clears to its own (black) background.
        g.setColor(getBackground());
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
      } catch(Exception ex) { }
    }
  }


  /**
   * Only the background image is handled specially. On ALLBITS it is replaced by a tiled copy and
   * marked complete, or left null if its size is unknown. Returning false once loading is done,
   * aborted or failed tells AWT to stop sending updates for that image.
   */
  public synchronized boolean imageUpdate(Image img, int flags,
                                          int x, int y, int w, int h) {
    if (img == backImage && (flags & ALLBITS) != 0) {
      backImage = tileImage(img);
      if (backImage != null) backImageComplete = true;
      repaint();
    }
    if ((flags & (ALLBITS|ABORT|ERROR)) != 0) {
      return false;
    }
    return true;
  }

  /**
   *  Tiles a small image into one at least maxDim pixels wide and high,
   *  so the background can be painted with fewer draw calls.
   */
  private Image tileImage(Image img) {
    // Example: a 10x100 image gets repeatsw = 1 + 63/10 = 7 and repeatsh = 1, giving a 70x100
    // tile. An image exactly 64 wide stays at one repeat across. Only when both sides exceed 64 is
    // the original returned unchanged.
    int maxDim = 64;
    int imw = img.getWidth(null);
    int imh = img.getHeight(null);
    if (imw <= 0 || imh <= 0)
      return null;
    if (imw > maxDim && imh > maxDim)
      return img;

    int repeatsw = 1;
    int repeatsh = 1;

    if (imw < maxDim)
      repeatsw = 1+ (maxDim-1) / imw;

    if (imh < maxDim)
      repeatsh = 1+ (maxDim-1) / imh;

    Image dbImage = createImage(imw*repeatsw, imh*repeatsh);
    Graphics g = dbImage.getGraphics();
    for(int iy = 0; iy < repeatsh; iy++) {
      for(int ix = 0; ix < repeatsw; ix++) {
        g.drawImage(img, ix*imw, iy*imh, null);
      }
    }
    g.dispose();
    // The original is flushed once copied, since only the tiled image is drawn from here on.
    img.flush();

    return dbImage;
  }


  /**
   * Paints a single box right away through getGraphics instead of waiting for a repaint. It skips
   * the work when the panel is hidden or the box lies wholly outside the viewport. A
   * NullPointerException, such as getGraphics returning null without a peer, is swallowed.
   */
  void repaintBox(Box box) {
    try {
      if (!isVisible())
        return;
      Point boxpos = box.location();
      Dimension boxsize = box.size();
      int x = (int)boxpos.getX() - scrollX;
      int y = (int)boxpos.getY() - scrollY;
      if (x >= visSize().width || y >= visSize().height ||
          x+boxsize.width <= 0 || y+boxsize.height <= 0)
        return;
      Graphics g = this.getGraphics();
      g.setClip(x, y, boxsize.width, boxsize.height);
      // The area under the box is refilled first only for an image background or a word box. Other
      // boxes are painted over what is already there.
      if (backImage != null || box instanceof BoxWord)
        clearBackground(g);
      // After the translate, the box paints relative to its own top-left corner.
      g.translate(x, y);
      box.paint(g);
      g.dispose();
    } catch(NullPointerException ex) { }
  }

  public void setBackground(Color c) {
    super.setBackground(c);
    // The brightest channel decides the selection colours. Example: navy (0,0,128) gives 128,
    // which is not above 128, so selColor becomes black and selBackColor white. Light grey
    // (192,192,192) gives white on black.
    int factor = Math.max(Math.max(c.getRed(), c.getGreen()), c.getBlue());
    if (factor > 128) {
      selColor = Color.white;
      selBackColor = Color.black;
    }
    else {
      selColor = Color.black;
      selBackColor = Color.white;
    }
  }

  /**
   * Callers are expected to go through pages in order, starting at 0, because each call resumes
   * from the box where the previous one stopped. A box whose x is left of the previous box's x
   * starts a new line. nextStart tracks the bottom of the current line, and breakTo keeps the last
   * complete line bottom. Example: start=0, pageLength=1000, line bottoms 400, 800 and 1100 give
   * breakTo=800 when the third line passes 1000, and 800 is past half a page, so 800 is returned.
   */
  int findPageBreak(int start, int pageLength) {
    if (start == 0 || prevPageBreakBox == null)
      prevPageBreakBox = boxListHead;
    Box box = prevPageBreakBox;

    int breakTo = start;
    int nextStart = -1;
    int prev_X = -1;
          
    while (box != null) {
      Point boxpos = box.location();
      Dimension boxsize = box.size();

      if (prev_X > (int)boxpos.getX()) {
        if (nextStart > breakTo)
          breakTo = nextStart;
        nextStart = -1;
      }

      if ((int)boxpos.getY() + boxsize.height > nextStart || nextStart < 0) {
        nextStart = (int)boxpos.getY() + boxsize.height;
        if (breakTo == start)
          breakTo = nextStart;
      }

      if (nextStart > start + pageLength) {
        // A table that overflows the page may offer an inner break strictly inside the page, and
        // that break is used directly.
        if (box instanceof BoxTable) {
          BoxTable table = (BoxTable)box;
          int pbpos = table.findPageBreak(start + pageLength);
          if (pbpos > start && pbpos < start + pageLength) {
            breakTo = pbpos;
            break;
          }
        }
        if (breakTo > start + pageLength / 2)
          break;
      }

      prev_X = (int)boxpos.getX();
      box = box.getNext();
    }

    prevPageBreakBox = box;

    // When the list runs out or no usable break was found, the page is cut at its full length.
    if (box == null || breakTo < 0 || breakTo > start + pageLength)
      breakTo = start + pageLength;

    return breakTo;
  }


  String getSelectedText() {
    return doGetSelectedText(boxListHead);
  }

  /**
   * Collects one contiguous run of selected boxes: after text has been added, the first unselected
   * box ends the walk. A newline is written when x goes back (a new line) or at a BoxLineBreak, at
   * most once between words. A line break with getPara() of 2 adds a blank line.
   */
  static String doGetSelectedText(Box boxList) {
    StringBuffer seltext = new StringBuffer();
    Box box = boxList;
    boolean hadLineBreak = false;
    boolean added = false;
    int prevX = -1;
    while (box != null) {
      if (box instanceof BoxTable) {
        BoxTable table = (BoxTable)box;
        seltext.append(table.getSelectedText());
        // A table counts as having added text once the buffer holds more than one character.
        if (seltext.length() > 1) added = true;
        hadLineBreak = false;
      }
      if (box.isSelected()) {
        added = true;
        if (!hadLineBreak &&
            (prevX > box.location().x ||
             box instanceof BoxLineBreak)) {
          seltext.append("\n");
          if (box instanceof BoxLineBreak &&
              ((BoxLineBreak)box).getPara() == 2)
            seltext.append("\n");
          hadLineBreak = true;
        }
        if (box instanceof BoxWord) {
          seltext.append(((BoxWord)box).getSelectedText());
          hadLineBreak = false;
        }
      }
      else {
        if (added) break;
      }
      prevX = box.location().x;
      box = box.getNext();
    }
    return seltext.toString();
  }

  /**
   * Returns the first word box that begins a match, or the first table whose own search reports a
   * hit, or null. Tables are searched with the keywords-mode flag false.
   */
  static Box doSearch(Box boxList, String keyword[]) {
    Box box = boxList;
    while (box != null) {
      if (box instanceof BoxWord) {
        if (doesMatch((BoxWord)box, keyword))
          break;
      }
      else
      if (box instanceof BoxTable) {
        BoxTable table = (BoxTable)box;
        if (table.search(keyword, false)) break;
      }
      box = box.getNext();
    }
    return box;
  }

  /**
   * Tokens must already be lower-case. One token matches as a substring of the word. Several
   * tokens match a phrase across consecutive word boxes: the first word ends with token 0, middle
   * words equal their tokens, and the last starts with the final token. Example: ["new","york"]
   * matches "brand-new" followed by "yorker". Any non-word or missing box inside the phrase fails
   * it.
   */
  private static boolean doesMatch(BoxWord word, String tokens[]) {
    if (tokens.length == 1 &&
        word.getSelectedText().trim().toLowerCase().indexOf(tokens[0]) >= 0) {
      return true;
    }
    for(int i = 0; i < tokens.length; i++) {
      String chars = word.getSelectedText().trim().toLowerCase();
      if (i == 0) {
        if (!chars.endsWith(tokens[i]))
          return false;
      }
      else
      if (i == tokens.length - 1) {
        if (!chars.startsWith(tokens[i]))
          return false;
      }
      else {
        if (!chars.equals(tokens[i]))
          return false;
      }
      if (i == tokens.length - 1)
        break;
      if (word.getNext() == null)
        return false;
      if (!(word.getNext() instanceof BoxWord))
        return false;
      word = (BoxWord)word.getNext();
    }
    return true;
  }

  /**
   * Same walk as doSearch, but a single matching keyword is enough, and tables are searched in
   * keywords mode.
   */
  static Box doKeywordsSearch(Box boxList, String keywords[]) {
    Box box = boxList;
    while (box != null) {
      if (box instanceof BoxWord) {
        if (doesMatchAnyKeywords((BoxWord)box, keywords))
          break;
      }
      else
      if (box instanceof BoxTable) {
        BoxTable table = (BoxTable)box;
        if (table.search(keywords, true)) break;
      }
      box = box.getNext();
    }
    return box;
  }

  private static boolean doesMatchAnyKeywords(BoxWord word, String keywords[]) {
    String chars = word.getSelectedText().trim().toLowerCase();
    for(int i = 0; i < keywords.length; i++) {
      if (chars.indexOf(keywords[i]) >= 0) {
        if (chars.compareTo(keywords[i]) == 0)
          return true;
        // This also accepts the keyword followed by one trailing non-alphanumeric character, e.g.
        // "java," for "java". Words and keywords are both lower-case here.
        if (chars.length() == keywords[i].length() + 1 &&
            !Character.isLetterOrDigit(chars.charAt(chars.length()-1)))
          return true;
      }
    }
    return false;
  }

  /**
   * Each call first clears the selection, then resumes after the previous hit if prev_hit is still
   * valid. When nothing follows, it wraps to the top.
   */
  int search(int prev_hit, String word) {
    return search(prev_hit, word, true, false, null);
  }

  /**
   * A prev_hit of -1 forces a start from the head of the list and selects every keyword hit.
   */
  int highlightAllKeywords(String keywords[]) {
    return search(-1, null, true, true, keywords);
  }

  int search(int prev_hit,
             String word,
             boolean fromStart,
             boolean all,
             String keywords[]) {
    BoxWord.setSelectSpaces(false);
    // Only fromStart calls clear the selection. The recursive highlight calls pass false, so
    // earlier highlights stay selected.
    if (fromStart) {
      selectAll(false);
    }
    String keyword[];
    if (all) {
      keyword = new String[keywords.length];
      for(int i = 0; i < keyword.length; i++) {
        keyword[i] = keywords[i].toLowerCase();
      }
    }
    else {
      java.util.StringTokenizer st;
      st  = new java.util.StringTokenizer(word);
      keyword = new String[st.countTokens()];
      // The phrase is split on whitespace and lower-cased. A blank phrase, or an empty keyword
      // array, gives zero tokens and returns -1 below.
      for (int i = 0; st.hasMoreTokens() && i < keyword.length; i++) {
          keyword[i] = st.nextToken().trim().toLowerCase();
      }
    }
    if (keyword.length < 1)
      return -1;
    // prev_hit is the hashCode of the previous hit, handed back by the caller as a resume token. A
    // non-positive or stale token restarts the search without a previous position.
    if (prev_hit <= 0 ||
        prevSearchBox == null ||
        prevSearchBox.hashCode() != prev_hit) {
      prevSearchBox = null;
    }
    Box startAt = null;
    if (prevSearchBox != null) {
      startAt = prevSearchBox;
      // A word hit resumes at the next box. A table hit is not skipped, so the walk starts at that
      // same table again.
      if (prevSearchBox instanceof BoxWord)
        startAt = startAt.getNext();
      if (all)
        startAt = doKeywordsSearch(startAt, keyword);
      else
        startAt = doSearch(startAt, keyword);
    }
    // Resuming found nothing, so a fromStart search wraps to the head of the list. The recursive
    // calls stop at the end instead of wrapping.
    if (startAt == null && fromStart) {
      if (all)
        startAt = doKeywordsSearch(boxListHead, keyword);
      else
        startAt = doSearch(boxListHead, keyword);
    }
    if (startAt != null) {
      prevSearchBox = startAt;
      Point coord = startAt.location();
      if (startAt instanceof BoxWord) {
        if (all) {
          startAt.setSelected(true);
        }
        else {
          // A phrase hit selects as many consecutive boxes as there are tokens, starting at the
          // first matched word.
          for(int i = 0; i < keyword.length && startAt != null; i++) {
            startAt.setSelected(true);
            startAt = startAt.getNext();
          }
        }
        if (all) {
          // Each nested call resumes after the newest hit, selects the next match and updates
          // prevSearchBox, until one returns -1. Every hit nests one more call.
          while (search(prevSearchBox.hashCode(),
                        word, false, true, keywords) != -1);
        }
      }
      else
      if (startAt instanceof BoxTable) {
        BoxTable table = (BoxTable)startAt;
        // For a table, the scroll target is the table's reported search position rather than its
        // box origin.
        coord = table.getSearchPosition();
      }
      // Highlighting all keywords leaves the scroll position where it is.
      if (!all) {
        docFrame.setScrollPosition((int)coord.getX(), (int)coord.getY());
      }
      return prevSearchBox.hashCode();
    }
    return -1;
  }

  /**
   * Walks only the top-level list, setting each box's selected state.
   */
  private void selectAll(boolean sel) {
    Box b = boxListHead;
    while(b != null) {
      b.setSelected(sel);
      b = b.getNext();
    }
  }

  /**
   * The superclass dispatches to the registered listeners, this panel among them, before the frame
   * sees the raw event.
   */
  public void processMouseEvent(MouseEvent evt) {
    super.processMouseEvent(evt);
    frame.processEvent(evt);
  }

  public void processMouseMotionEvent(MouseEvent evt) {
    super.processMouseMotionEvent(evt);
    frame.processEvent(evt);
  }

  /**
   * The release that ends a right-button drag scroll is swallowed, so it never follows a link.
   * Otherwise the hit test uses document coordinates, and a linked box is reported with code 4 and
   * then code 1; code 4 is the same code mouseMoved sends when the pointer leaves a link.
   */
  public void mouseReleased(MouseEvent evt ) {
    if (mouseScrollX != -10000) {
      mouseScrollX = -10000;
      return;
    }
    int x = evt.getX() + scrollX;
    int y = evt.getY() + scrollY;
    Box box = vis_doc.mouseClicked(x, y);

    if (box != null && box.getLink() != null) {
      frame.passMouseOverLink(4, box.getLink(), box.getLinkTargetFrame(), box.getOutputString(), evt);
      frame.passMouseOverLink(1, box.getLink(), box.getLinkTargetFrame(), box.getOutputString(), evt);
    }
  }

  /**
   * A press with neither the middle nor the right button clears the selection and turns on space
   * selection for a new drag select. The drag marker is always reset, so a right drag records a
   * fresh anchor.
   */
  public void mousePressed(MouseEvent evt ) {
    if ((evt.getModifiers() & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK))==0) {
      selectAll(false);
      BoxWord.setSelectSpaces(true);
    }
    mouseScrollX = -10000;
  }

  public void mouseClicked(MouseEvent evt) { }

  public void mouseEntered(MouseEvent evt) { }

  public void mouseExited (MouseEvent evt) { }

  /**
   * Code 3 is sent once when the pointer reaches a different linked box. Within the same image-map
   * box, code 2 is sent on every move. Leaving links sends code 4 for the remembered box before it
   * is cleared.
   */
  public void mouseMoved(MouseEvent evt) {
    int x = evt.getX() + scrollX;
    int y = evt.getY() + scrollY;
    Box box = vis_doc.mouseMoved(x, y);

    if (box != null && box.getLink() != null) {
      if (box != link_box) {
        link_box = box;
        setLinkCursor();
        frame.passMouseOverLink(3, box.getLink(), box.getLinkTargetFrame(), box.getOutputString(), evt);
      }
      else
      if (box instanceof BoxImage && ((BoxImage)box).isImageMap()) {
        frame.passMouseOverLink(2, box.getLink(), box.getLinkTargetFrame(), box.getOutputString(), evt);
      }
    }
    else {
      if (link_box != null) {
        Box bx = link_box;
        setDefaultCursor();
        frame.passMouseOverLink(4, bx.getLink(), bx.getLinkTargetFrame(), bx.getOutputString(), evt);
        link_box = null;
      }
    }
  }

  /**
   * With the right button, the first event records an anchor and each later one scrolls against
   * the pointer motion, then moves the anchor. Example: anchor y=200, pointer at 180 and
   * scroll.y=500 give a new scroll.y of 520. With the middle button the event is ignored.
   */
  public void mouseDragged(MouseEvent evt) {
    int x = evt.getX();
    int y = evt.getY();
    Point scroll = docFrame.getScrollPosition();
    Dimension viewportSize = visSize();

    if ((evt.getModifiers() & InputEvent.BUTTON3_MASK)!=0) {
      if (mouseScrollX == -10000) {
        mouseScrollX = x;
        mouseScrollY = y;
      }
      else {
        docFrame.setScrollPosition(scroll.x - (x - mouseScrollX),
                                   scroll.y - (y - mouseScrollY));
        mouseScrollX = x;
        mouseScrollY = y;
      }
      return;
    }
    else
    if ((evt.getModifiers() & InputEvent.BUTTON2_MASK)!=0) {
      return;
    }
    // A left-button drag extends the selection at the pointer's document position.
    vis_doc.mouseDragged(x + scrollX, y + scrollY);

    // Outside the viewport, the view autoscrolls by the distance past the edge on each axis, and
    // an axis still inside is left unscrolled. Example: with a height of 400, y=430 scrolls down
    // 30 and y=-20 scrolls up 20.
    if (x < 0 || y < 0 || x > viewportSize.width || y > viewportSize.height) {
      if (x > viewportSize.width)
        x -= viewportSize.width;
      else if (x > 0)
          x = 0;

      if (y > viewportSize.height)
        y -= viewportSize.height;
      else if (y > 0)
          y = 0;
      docFrame.setScrollPosition(scroll.x + x, scroll.y + y);
    }
  }

}
