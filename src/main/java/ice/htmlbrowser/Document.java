package ice.htmlbrowser;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PrintJob;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

public class Document
         extends    Panel
         implements Externalizable,
                    MouseOverLinkListener
{
    public final static String theVersion = "4.08";
    public final static int SCROLL_DEFAULT = 0;
    public final static int SCROLL_SCROLLPANE = 1;
    public final static int SCROLL_CUSTOM_CONTROLS = 4;

    static int defaultScrollMode = SCROLL_DEFAULT;

    static boolean pJavaMode = false;

    static boolean frontierMode = false;

    static boolean macMode = false;

    /**
     * Create a new HTML Document.
     */
    public Document() {
        super();
        // A null layout leaves all placement to doLayout, which gives the main frame the whole
        // panel.
        setLayout(null);
        // The Document listens to its own link events, so it updates the status text and follows
        // clicked links.
        addMouseOverLinkListener(this);
        fontInfo = new FontInfo();
        mainFrameInfo = new FrameInfo(this, "_top");
        curFrameInfo = mainFrameInfo;
        setSize(300,300);
    }

    private void restart() {
        // dispose clears the shared activeFrameInfo and the main frame before anything is rebuilt.
        dispose();

        // The reload always targets the top frame, so the whole document is rebuilt whichever
        // frame was current.
        setCurrentFrame("_top");  	

        // The base is read before the frame restart and clear so the reload uses the location
        // shown before them.
        String url = getDocumentBaseString();

        curFrameInfo.restart();

        htmlClear();

        htmlAppend(url, null);
    }

    public void dispose() {
        activeFrameInfo = null;
        mainFrameInfo.dispose();
    }

    public void finalize() {
        dispose();
    }

    public Reader getHTMLSource() {
        URL aURL = getDocumentBase();
        if(aURL != null) {
        	try {
        		// Opens a new stream to the document base each time, with the platform default
        		// charset; the caller owns the reader and closes it. Returns null when there is no
        		// base or opening fails.
        		return new InputStreamReader(aURL.openStream());
        	} catch (Exception e) {
        	}
        }
        return null;
    }

    static ICEParsingListener sParsingListener = null;

    public void addParsingListener(ICEParsingListener aListener) {
    	// Replaces rather than adds. There is one static listener, shared across all Documents.
    	sParsingListener = aListener;
    }

    public Vector getFrameNames() {
        Vector vs = new Vector();
        mainFrameInfo.addNames(vs);
        return vs;
    }

    public int search(int prevHit, String searchString, boolean current) {
        // Read once, since dispose on another Document may clear the shared field meanwhile.
        FrameInfo active = activeFrameInfo;
        if(active != null && !current) {
           return active.search(prevHit,searchString);
        } else {
           return curFrameInfo.search(prevHit, searchString);
        }
    }

    /**
     * Highlight all occurrences of words in the HTML document.
     * @param keywords an array of Strings.
     */
    public int highlightAllKeywords(String [] keywords) {
       return curFrameInfo.highlightAllKeywords(keywords);
    }

    public String getSelectedText(boolean current) {
        FrameInfo active = activeFrameInfo;
        if(active != null && !current) {
           return active.getSelectedText();
        } else {
           return curFrameInfo.getSelectedText();
        }
    }

    public String getVersion() {
        return theVersion;
    }

    public void setVersion(String ver) {
        // ver is meaningless.
    }

    static private Color defaultBackgroundColor = Color.white;
    public static void setDefaultBackground(Color newcolor) {
       defaultBackgroundColor = newcolor;
    }
    public static Color getDefaultBackground() {
       return defaultBackgroundColor;
    }
    public static void setCookieEnabled(boolean newState) {
       CookieSupport.enabled = newState;
    }
    public static boolean isCookieEnabled() {
       return CookieSupport.enabled;
    }

    /**
     * convenience method for black box testing.
     */
    public static void writeCookies(ObjectOutput out) {
       BrowserURLLoader.cookies.writeCookies(out);
    }

    /**
     * convenience method for black box testing.
     */
    public static void readCookies(ObjectInput in) {
       BrowserURLLoader.cookies.readCookies(in);
    }

    /**
     * If mode is true, html document will be showed within a ScrollPane.
     * This is an old legacy method.
     */
    public void setScrollPaneMode(boolean mode) {
        // true maps to SCROLL_SCROLLPANE and false to SCROLL_DEFAULT, so this can never select
        // SCROLL_CUSTOM_CONTROLS.
        setScrollMode(mode?SCROLL_SCROLLPANE:SCROLL_DEFAULT);
    }

    /**
     * Indicate if html document will be show within a ScrollPane.
     * This is an old legacy method.
     */
    public boolean isScrollPaneMode() {
        // True only for SCROLL_SCROLLPANE; SCROLL_CUSTOM_CONTROLS reports false.
        return defaultScrollMode != SCROLL_SCROLLPANE?false:true;
    }

    /**
     * This is the preferred method of setting document mode.
     * Refresh document.
     *
     * @param mode One of SCROLL_DEFAULT,
     *                    SCROLL_SCROLLPANE,
     *                    SCROLL_CUSTOM_CONTROLS
     */

    public void setScrollMode(int mode) {
       if(defaultScrollMode != mode) {
          // defaultScrollMode is static, so the new mode applies to every Document, but only this
          // one is restarted. Setting the same mode does nothing.
          defaultScrollMode = mode;
          restart();
       }
    }

    /**
     * Indicate what document mode is in use.
     *
     * @return SCROLL_DEFAULT,
     *         SCROLL_SCROLLPANE,
     *         SCROLL_CUSTOM_CONTROLS.
     */
    public int getScrollMode() {
       return defaultScrollMode;
    }

    /**
     * Set the x,y location of the document in the viewport.
     * @param x horizontal x coordinate.
     * @param y vertical y coordinate.
     */
    public void setScrollPosition(int x, int y) {
         curFrameInfo.setScrollPosition(x,y);
    }

    /**
     * Return the x,y location of the document in the viewport.
     *
     * @result x,y location of document relative to viewport.
     */
    public Point getScrollPosition() {
         return curFrameInfo.getScrollPosition();
    }

    /**
     * Indicate the full size of the document.
     *
     * @result Size of document.
     */
    public Dimension getDocumentSize() {
         return curFrameInfo.getDocumentSize();
    }

    /**
     * Indicate the size of the viewport that is showing the document.
     *
     * @result Size of viewport.
     */
    public Dimension getViewportSize() {
        return curFrameInfo.getViewportSize();
    }

    /**
     * Set the font to be used for proportional spaced font.
     * This result in a document refresh.
     * @param f Font.
     */
    public void setProportionalFont(Font f) {
        fontInfo =  new FontInfo(f, fontInfo.getFixFont());
        // Error display is turned off only for the reload caused by the font change and turned
        // back on afterwards. The reload goes to the top frame, which is curFrameInfo after restart.
        mainFrameInfo.setDisplayMalformedURLError(false);
        restart();
        curFrameInfo.setDisplayMalformedURLError(true);
    }

    /**
     * Return the Font used for proportional spaced text.
     * 
     * @result Font.
     */
    public Font getProportionalFont() {
        return fontInfo.getPropFont();
    }

    /**
    *    <P> This method sets the <CODE>Font</CODE> to
    *   use for fixed text rendering and triggers a rendering refresh. </P>
    *    @param f the <CODE>Font</CODE> to use for fixed text.
    */
    public void setFixedFont(Font f) {
        // The proportional font is kept; only the fixed font changes.
        fontInfo =  new FontInfo(fontInfo.getPropFont(), f);
        mainFrameInfo.setDisplayMalformedURLError(false);
        restart();
        curFrameInfo.setDisplayMalformedURLError(true);
    }

    /**
     * Return the fixed Pitched font.
     * @result Font.
     */
    public Font getFixedFont() {
        return fontInfo.getFixFont();
    }

    /**
     * Return an estimate on how much of the document has been parsed.
     * This will return a string you can put in a small label.
     *
     * @result Percentage done.
     */
    public String getParsingProgress() {
        return curFrameInfo.getParsingProgress();
    }

    /** Used by java bean editor.
     */
    public void setParsingProgress(String s) {
    }

    /**
     * Return the document title.
     * @result Document Title.
     */
    public String getDocumentTitle() {
       return documentTitle;
    }

    /**
     * Sets a new document title. If the new title is different from
     * the current title, a java bean property change event
     * documentTitle will be fired.
     *
     * @param s New document title.
     */

    public void setDocumentTitle(String s) {
        // This equality test is the only check against repeats. The old value is passed as null,
        // so PropertyChangeSupport delivers every event that gets past it.
        if(documentTitle.equals(s)) {
            return;
        }
        documentTitle = s;
        firePropertyChange("documentTitle", null, documentTitle); 
    }

    /**
     * Return the status message.
     *
     * @result Documents status message.
     */
    public String getStatusString() {
        return statusString;
    }

    /**
     * Changes the current status text.
     * If the new status text is different from the current text
     * a java bean property statusString will generate
     * a property change.
     */
    public void setStatusString(String s) {
       // A null status is treated as "", so a null link clears the status the same way a link exit
       // does.
       if(s == null) {
           s = "";
       }

       if(statusString.equals(s)) {
           return;
       }
       statusString = s;
       firePropertyChange("statusString", null, statusString); 
    }

    /**
     * Set the encoding to be used with this page.
     */

    public void setEncoding(String enc) {
    	// Every encoding change reloads the document, even when the value is the same as before.
    	encoding = enc;
    	restart();
    }

    /**
     * @result The encoding currently used to display the document.
     */

    public String getEncoding() {
    	return encoding;
    }

    /**
     * Change the current frame type.
     * If the current frame is the same as the frame to be set,
     * the call will be ignored. If the frame could not be found
     * the frame will be set to _top. If the frame setting
     * has to be changed, a property change event of property
     * "currentFrame" will be fired.
     *
     * @param fr Frame to be the current frame.
     */

     public void setCurrentFrame(String fr) {
         if(getCurrentFrame().equals(fr)) {
             return;
         }

         // An unknown name falls back to the main frame. The event is still fired when that
         // fallback is the frame that was already current.
         curFrameInfo = mainFrameInfo.findFrame(fr);
         if(curFrameInfo == null) {
             curFrameInfo = mainFrameInfo;
         }

         // The new value is the resolved frame name, which may be "_top" rather than fr.
         firePropertyChange("currentFrame", null, getCurrentFrame()); 
     }

     /**
     * Return the current frame type. This name represents
     * the frame the current document occupies or
     * the frame that has been selected.
     *
     * @result Frame name.
     */
    public String getCurrentFrame() { 
         return curFrameInfo.getName();
    }

    public void setDocumentBaseString(String documentBaseString) 
                 throws MalformedURLException {
        curFrameInfo.setDocumentBaseString(documentBaseString);
    }

    public String getDocumentBaseString() {
       return curFrameInfo.getDocumentBaseString();
    }

    public URL getDocumentBase() {
        return curFrameInfo.getDocumentBase();
    }

    protected boolean locChangeFlag = false;

    /** 
     * Change the current location in the current frame.
     * @param fileName Absolute or relative string to the new location
     *                 to be shown. The URL is relative to the current location.
     */
    public void setCurrentLocation(String fileName) {
       // Guards against reentry: while a location change is in progress, nested calls (for example
       // from a currentLocation listener) return without doing anything.
       if(locChangeFlag) return;
       locChangeFlag = true;
       curFrameInfo.setCurrentLocation(fileName, null);
       firePropertyChange("currentLocation", null, getCurrentLocation());
       locChangeFlag = false;
    }

    /**
     * Return the current location, which is the document base string
     * of the current frame.
     *
     * @result Current location string.
     */
    public String getCurrentLocation() {
        return getDocumentBaseString();
    }

    public void gotoLocation(String url) {
       gotoLocation(url, "_top", null);
    }

    public void gotoLocation(URL url) {
       gotoLocation(url.toString(), "_top", null);
    }

    public void gotoLocation(String urlString, String targetFrame, String outputString) {
        setCurrentFrame(targetFrame);
        // The flag is not checked here, so gotoLocation always proceeds, and it blocks
        // setCurrentLocation calls made during the change.
        locChangeFlag = true;
        curFrameInfo.setCurrentLocation(urlString, outputString);
        firePropertyChange("currentLocation", null, getCurrentLocation());
        locChangeFlag = false;
    }

    public void reload() {
        setCurrentFrame("_top");
        String url = getCurrentLocation();
        // An empty location means nothing has been loaded, so there is nothing to reload.
        if(url.length() < 1) {
                // no hyperlink file exists.
                return;
        }
        // Cached applets for this frame and URL are removed so the reload creates them again.
        BoxApplet.removeCachedApplets(getCurrentFrame(), url);

        htmlClear();
        htmlAppend(url, null);
    }

    /**
     * Clear cache of any applets that have been loaded.
     */
    public void clearCache() {
        // Null for both frame and URL clears every cached applet.
        BoxApplet.removeCachedApplets(null, null);
    }

    /**
     * Clear out old document and free any applets which may have been 
     * running.
     */

    public void htmlClear() {
        curFrameInfo.htmlClear();
    }

    /**
     * Append an HTML snipit to the current displayed HTML document.
     */
    public void htmlAppend(String moreHTML) {
       curFrameInfo.htmlAppend(moreHTML);
    }

    /** Append a stream to input to the current display. 

      The stream is assumed to be of a certain content type.

      @param contentReader An InputStreamReader or other source of the document.

      @param contentType If non-null, it will overrule any content type defined in a http header.
     
    */

    public void htmlAppend(final Reader contentReader, String contentType) {
       curFrameInfo.htmlAppend(contentReader, contentType);
    }

    /**
     * Append to the current displayed HTML document.
     * 
     * @param location Address of the document to load.
     * @param postData Data posted to that address, or null.
     */
    public void htmlAppend(String location, String postData) {
       curFrameInfo.htmlAppend(location, postData);
    }

    public void htmlWait(boolean waitForImages) {
       curFrameInfo.htmlWait(waitForImages);
    }

    public void htmlInterrupt() {
       curFrameInfo.htmlInterrupt();
       // Waits until the stopped frame has marked its parsing done.
       htmlWait(false);
    }

    /**
     * This method can be used to parse and display
     * Java Strings directly without going to an 
     * external HTML source.
     *
     * @param documentSource Document to be viewed
     */

    public void parseHTMLString(String documentSource) {
        htmlClear();
        htmlAppend(documentSource);
        // The wait comes after the append, so this returns once the frame's wait returns.
        htmlWait(true);
    }

    /**
     * This method can be used to parse and display
     * an HTML stream directly.
     *
     * @param documentStream Document to be viewed
     */

    public void parseHTMLStream(InputStream documentStream) {
        htmlClear();
        // The content type is forced to text/html. The reader uses the platform default charset,
        // not the encoding field.
        htmlAppend(new InputStreamReader(documentStream), "text/html");
        htmlWait(true);
    }

    /**
     * Prints the document to the PrintJob.
     * @param printJob PrintJob to send the document to.
     */
     public void printDoc(PrintJob printJob) {
         printDoc(printJob, false);
     }

    /**
     * Prints the document to the PrintJob.
     * @param printJob PrintJob to send the document to.
     * @param current True - print the current frame instead of the active one.
     */
     public void printDoc(PrintJob printJob, boolean current) {
        FrameInfo active = activeFrameInfo;
        if(active != null && !current) {
           active.printDoc(printJob);
        } else {
           curFrameInfo.printDoc(printJob);
        }
     }

    public void doLayout() {
        // The main frame fills the panel from the origin, for example 0,0,300,300 at the default
        // size.
        mainFrameInfo.doLayout(0,0, getSize().width, getSize().height);
    }

    /**
     * Static and shared by all Documents. search, getSelectedText and printDoc prefer it unless it
     * is null or the caller passes current as true. dispose on any Document clears it.
     */
    static FrameInfo activeFrameInfo = null;


    // EVENT PROCESSING

    public void processEvent(AWTEvent event) {
       super.processEvent(event);
    }

    FontInfo getFontInfo() {
        return fontInfo;
    }

    // PROP CHANGE LISTENER 

    private PropertyChangeSupport changes = 
                    new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) {
            changes.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
            changes.removePropertyChangeListener(listener);
    }

    public  void firePropertyChange(String propertyName, 
                                    Object oldValue, 
                                    Object newValue){
       changes.firePropertyChange(propertyName, oldValue, newValue);
    }

    // MOUSE OVER LINK LISTENER 

    public void mouseOverLinkEntered(MouseOverLinkEvent e) {
          setStatusString(e.getLink());
    }
    public void mouseOverLinkExited(MouseOverLinkEvent e) {
          setStatusString("");
    }
    public void mouseOverLinkMoved(MouseOverLinkEvent e) {
          setStatusString(e.getLink());
    }
    public void mouseOverLinkClicked(MouseOverLinkEvent e) {
          // Navigates the frame named by the event rather than always _top.
          gotoLocation(e.getLink(),
                       e.getTargetFrame(),
                       e.getOutputString()
                      );
    }

    private Vector mouseOverLinkListeners = new Vector();

    public void addMouseOverLinkListener(MouseOverLinkListener mp) {
        // Duplicates are ignored, so each listener is called at most once per event.
        if(!mouseOverLinkListeners.contains(mp)) {
          mouseOverLinkListeners.addElement(mp);
       }
    }
    public void removeMouseOverLinkListener(MouseOverLinkListener mp) {
        if(mouseOverLinkListeners.contains(mp)) { 
           mouseOverLinkListeners.removeElement(mp);
        }
    }

    /*
     * Event ids: 1 clicked, 2 moved, 3 entered, 4 exited.
     */
    void fireMouseOverLink(MouseOverLinkEvent e) {
        // Only ids 1 to 4 are dispatched; any other id reaches no listener.
        int id =  e.getID();
        int size = mouseOverLinkListeners.size();
        for(int i = 0; i < size; i++) {
            MouseOverLinkListener mp = 
                (MouseOverLinkListener)mouseOverLinkListeners.elementAt(i);
            if(id == 3) {
               mp.mouseOverLinkEntered(e);
            } else if(id == 4) {
               mp.mouseOverLinkExited(e);
            } else if(id == 2) {
               mp.mouseOverLinkMoved(e);
            } else if(id == 1) {
               mp.mouseOverLinkClicked(e);
            }
        }
    }


    /**
     * MEMBER VARIABLES 
     */

    private FontInfo fontInfo;
    private String documentTitle = "empty";
    private String statusString  = "";
    private String encoding = "";

    protected FrameInfo curFrameInfo;
    protected FrameInfo mainFrameInfo;

   /**
    * Runs once when the class loads, before any Document exists. The flags set here are static, so
    * every Document shares them. Each try block fails on its own; a SecurityException in one
    * leaves the later blocks to run.
    */
   static
   {
      SecurityManager sm = System.getSecurityManager();
      Properties props = null;
      String name = new String("ice.htmlbrowser.Document");
      boolean verbose = true;
      boolean setSM = true;

      try {
            /* Interface to permission to check if we are allowed to
               read ice.htmlbrowser.verbose
               */

            if(sm != null) {
                // If this check throws, none of the four properties below is read, so verbose
                // stays true and the other three flags keep their defaults.
                sm.checkPropertyAccess("ice.htmlbrowser.verbose");
            }

            String  v = System.getProperty("ice.htmlbrowser.verbose");
            if( (v != null) && (v.equalsIgnoreCase("false")) ) {
                verbose = false;
            }

            String  s = System.getProperty("ice.htmlbrowser.installSecurityManager");
            if( (s != null) && (s.equalsIgnoreCase("false")) ) {
                setSM = false;
            }

            String  p = System.getProperty("ice.htmlbrowser.pjava");
            if( (p != null) && (p.equalsIgnoreCase("true")) ) {
                pJavaMode = true;
            } 

            String  f = System.getProperty("ice.htmlbrowser.frontier");
            if( (f != null) && (f.equalsIgnoreCase("true")) ) {
                frontierMode = true;
            }
        } catch (SecurityException _se) {
            System.err.println(name+": cannot read ice.htmlbrowser.verbose property") ;
        }

        if(verbose) {
            System.out.println("ICE Browser version "+theVersion) ;
            System.out.println("(c) Example Corp") ;
        }
            

        try {
             /* Interface to permission to check if we are allowed to
                read all properties.
             */ 
             if(sm != null) {
                 sm.checkPropertiesAccess();
             }

             /* Properties objects both read and write */
             props = new Properties(System.getProperties());

             // An http.agent that is already set is kept. Otherwise the value is built from the
             // java version and the OS name, version and arch.
             props.put("http.agent",
                       props.getProperty("http.agent",
                                         "ICE Browser/"+theVersion+" (Java "+
                                          props.getProperty("java.version")+"; "+ 
                                          props.getProperty("os.name")+" "+
                                          props.getProperty("os.version")+" "+
                                          props.getProperty("os.arch")+")"
                                         )
                       );

             String jv = System.getProperty("java.version");
          
             // Matches any java.version containing the substring "1.2", for example "1.2.2". The
             // policy property is set only when the resource is found through the system class
             // loader.
             if(jv != null && (jv.indexOf("1.2") >= 0)) {
                 System.out.println("running under 1.2");
                 java.net.URL url = ClassLoader.getSystemResource("ice/ice.pol");
                 if(url != null) {
                    props.put("java.security.policy", url.toString());
                 }                 
             }


             /*
              Detect if we are running on mac OS.
             */
             String osName = System.getProperty("os.name");
             if(osName != null) {
                 // Case-insensitive match on any os.name containing "mac".
                 if(osName.toLowerCase().indexOf("mac") >= 0) {
                    System.out.println("running on mac");
                    macMode = true;
                 }
             }

             /* Set the properties */
             System.setProperties(props);
         
        } catch (SecurityException _se) {
              System.err.println(name+": cannot set http.agent property") ;
        }
      
        try {
              // props is null only when the properties access check above failed. A failure in
              // setProperties above still leaves props set, so this block tries again.
              if(props == null) {
                  /* properties could not be read above */
              } else {
                  // ice.protocols is placed ahead of any existing handler packages, so its
                  // handlers are searched first.
                  props.put("java.protocol.handler.pkgs", 
                            "ice.protocols|"+
                            props.getProperty("java.protocol.handler.pkgs", "")
                           );
                  /* Set the properties */
                  System.setProperties(props);
              }
        } catch (SecurityException _se) {
              System.err.println(name+": cannot set java.protocol.handler.pkgs property") ;
              System.err.println("This means you cannot use any ICE protocols") ;
        }

        try {
            // A security manager is installed only when none exists at class load time, and only
            // if ice.htmlbrowser.installSecurityManager is not "false".
            if(sm == null) {
                if(setSM) {
                    System.setSecurityManager(new BrowserSecurityManager());
                } else {
                    System.out.println("security manager disabled");
                }
            }
        } catch (SecurityException _se) {
             System.err.println("Info: Security Manager "+System.getSecurityManager().getClass().getName()+" already running") ;
        }

   }

    /**
     * offering Externalizable
     */
    public void writeExternal(ObjectOutput out) throws IOException {
       try {
           // The write order (base string, size, name) must match the read order in readExternal.
           // I/O errors are logged and passed on.
           out.writeObject(getDocumentBaseString());
           out.writeObject(getSize());
           out.writeObject(getName());
       } catch(IOException ioe) {
           System.err.println("Document: cannot serialize");
           throw ioe;
       }
    }

    public void readExternal(ObjectInput in) throws IOException {
       String url = null;
       try {
           if(url == null) {
              url = (String)in.readObject();
           }       
           // Size and name are restored before the content is loaded from the saved URL.
           setSize((Dimension)in.readObject());
           setName((String)in.readObject());

           htmlAppend(url, null);

       } catch(Exception ioe) {
           // Any failure, including a bad cast or a missing object, is logged and passed on, since
           // it leaves the Document partly restored.
           System.err.println("Document: cannot deserialize");
           throw new IOException("Document: cannot deserialize", ioe);
       }
    }
             
}
