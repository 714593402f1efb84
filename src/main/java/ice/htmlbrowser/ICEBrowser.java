/*
 * Builds a browser panel that runs either as an applet or, through main, inside its own window: a
 * row of buttons, an encoding field, a search field, a URL field, a status label and a Browser
 * component in the centre. Every button click and every Enter press in a field goes to
 * actionPerformed, which turns it into a call on the Browser. The Browser reports back through
 * property-change events that update the status label, the URL field and the window title.
 * Bean-style properties show or hide the controls and the status line. writeExternal and
 * readExternal save and restore size, control visibility, top-frame location and name in a fixed
 * order.
 */
package ice.htmlbrowser;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.util.Properties;

public class ICEBrowser extends Applet implements Externalizable,
			 WindowListener, ActionListener, PropertyChangeListener {
    private Browser	browser;
    private Frame	appFrame;
    private	TextField	textURL;
    private TextField   enc;
    private TextField   search;
    private Label	status;
    private Panel	controls;
  
    public static void main(String[] args) {
    	Frame f = new Frame();
    	f.setLayout(new BorderLayout());
    	// The first argument, if given, is the start URL. Passing the frame lets the panel set the
    	// window icon, update the title and end the program when the window is closed.
    	f.add(new ICEBrowser(args.length >= 1 ? args[0] : "http://www.browser-home.example", f), "Center");
    	f.setSize(400, 600);
    	f.setVisible(true);
    }
  
    private boolean visibleControl	= true;
    private boolean visibleStatus = true;
    private String  prevSearchString = "";
    private int		prevSearch = -1;
    private String  start_loc;

    /**
     * With no start location and no frame, no page is loaded, no icon is set, titles are not shown
     * and no window listener is added.
     */
    public ICEBrowser() {
	this(null, null);
    }
  
    public ICEBrowser(String url, Frame f) {
        start_loc = url;
        appFrame = f;
    	setLayout(new BorderLayout());
        // Window listening and the icon are only set up when a frame was passed in.
        if (appFrame != null) {
            appFrame.addWindowListener(this);
            URL url_icon;
            // The 48-pixel icon resource is used when the file separator is '/', and the 32-pixel
            // one otherwise. A resource that is not found leaves the frame's default icon.
            if (File.separatorChar == '/')
                url_icon = getClass().getResource("ibicon48.gif");
            else
                url_icon = getClass().getResource("ibicon32.gif");

            if (url_icon != null)
                appFrame.setIconImage(getToolkit().getImage(url_icon));
        }
    	
    	Panel	buttonPanel = new Panel();
    	buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    	buttonPanel.setFont(new Font("SansSerif", Font.BOLD, 14));
    	
    	Button	b = new Button("Back");
    	b.addActionListener(this);
    	buttonPanel.add(b);
    	b = new Button("Forward");
    	b.addActionListener(this);
    	buttonPanel.add(b);
    	b = new Button("Reload");
    	b.addActionListener(this);
    	buttonPanel.add(b);
    	b = new Button("Stop");
    	b.addActionListener(this);
    	buttonPanel.add(b);
    	b = new Button("Scroll");
    	b.addActionListener(this);
    	buttonPanel.add(b);
    	b = new Button("Print");
    	b.addActionListener(this);
    	buttonPanel.add(b);
   	enc = new TextField("<encoding>", 12);
   	enc.setFont(new Font("SansSerif", Font.PLAIN, 12));
    	enc.addActionListener(this);
    	buttonPanel.add(enc);
    	search = new TextField("<search>", 12);
    	search.setFont(new Font("SansSerif", Font.PLAIN, 12));
    	search.addActionListener(this);
    	buttonPanel.add(search);
    	Container	urlPanel = new Panel();
    	urlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    	textURL = new TextField(80);
    	textURL.addActionListener(this);
    	urlPanel.add(textURL);
    	
    	controls = new Panel();
    	controls.setLayout(new BorderLayout());
    	controls.setBackground(Color.lightGray);
    	controls.add("North", buttonPanel);
    	controls.add("South", urlPanel);
    	
    	status = new Label("ICE Browser 4.08", Label.CENTER);
    	
    	add("North", controls);
    	add("South", status);
    	
    	// The listener is registered before the start location is loaded, so events from that
    	// first load reach the status label and URL field, which already exist at this point.
    	browser = new Browser();
    	browser.addPropertyChangeListener(this);
    	add("Center", browser);
    	
    	setSize(300, 400);
    	if (start_loc != null){
            browser.gotoLocation(start_loc, "_top", null);
        }
    }

    public Browser getBrowser(){
        return this.browser;
    }

    public void init() {
    }
  
    public void start() {
    }
  
    public void stop() {
    }
  
    public void actionPerformed(ActionEvent evt) {
		String name = evt.getActionCommand();
		// Text fields are told apart by source, because Enter gives their text as the action
		// command. This means typing "Print" into the search field searches for it instead of
		// printing. Buttons are matched by their label.
		if (evt.getSource() == textURL){
		    browser.gotoLocation(textURL.getText());
                }
		else if (evt.getSource() == enc) {
		    browser.setEncoding(enc.getText());
                }
		else if (evt.getSource() == search) {
		    String s = search.getText();
		    // A new search string restarts from -1. Repeating the same string feeds the last
		    // returned value back in as the start. For example, if search(-1, "foo", false)
		    // returns p, pressing Enter again calls search(p, "foo", false).
		    if (!s.equals(prevSearchString)) {
                        prevSearchString = s;
                        prevSearch = -1;
                    }
		    prevSearch = browser.search(prevSearch, s, false);
                } else if (name.equals("Scroll")) {
		    // XOR toggles the mode between SCROLL_DEFAULT and SCROLL_SCROLLPANE.
		    browser.setScrollMode(Document.SCROLL_SCROLLPANE ^ browser.getScrollMode());
                } else if (name.equals("Back")) {
		    browser.goBack();
                } else if (name.equals("Forward")) {
		    browser.goForward();
                } else if (name.equals("Reload")) {
		    browser.reload();
                } else if (name.equals("Stop")) {
		    browser.htmlInterrupt();
                } else if (name.equals("Print")) {
		    printDoc();
                }
    }

    // Print
    private Properties printProp = new Properties();
    void printDoc() {
    	// The same Properties object is passed on every print, so settings the toolkit stores in
    	// it carry over to the next job. The job's dialog belongs to the window holding this browser.
    	PrintJob	pg = getToolkit().getPrintJob(BrowserTools.findFrame(this), "ICE Browser", printProp);
    	browser.printDoc(pg);
    }

    public void propertyChange(PropertyChangeEvent evt) {
		// Only this instance's browser is handled. Three of the new values are cast to String.
		if (evt.getSource() == browser) {
		    String name = evt.getPropertyName();
		    if (name.equals("statusString")) {
			status.setText((String)evt.getNewValue());
		    } else if (name.equals("documentBase")) {
			textURL.setText((String)evt.getNewValue());
		    } else if (name.equals("documentTitle")) {
			// Titles are only shown when the panel sits in its own frame.
			if (appFrame != null) {
			    appFrame.setTitle("ICE Browser - [" + evt.getNewValue() + "]");
			}
		    } else if (name.equals("parsingProgress")) {
			processProgress((String)evt.getNewValue());
		    }
    	}
    }
  
    // Progress comes as "<done> <total> ..."
    private void processProgress(String param) {
		// The first two space-separated fields must both be present, so "512 2048" with no second
		// space is ignored. For "512 2048 x", done is 512 and total is 2048, and the label shows "
		// 25% read". For "3072 0 x", the label shows " 3K read", because 3072 >> 10 is 3.
		int i = param.indexOf(' ');
		int j = param.indexOf(' ', i+1);
		if (i < 0 || j < 0 || j == i) {
		    return;
		}
		String text;
		int done, total;
		// A field that is not a number is caught here and leaves the label unchanged.
		try {
		    done = Integer.parseInt(param.substring(0, i));
		    total = Integer.parseInt(param.substring(i+1, j));
		    // Equality is tested first, so "0 0 x" reports parsing done rather than a byte count.
		    if (done == total) {
			text = "Parsing done";
		    } else if (total <= 0) {
			// Only total bytes done
			text = " " + (done >> 10) + "K read";
		    } else {
			text = " " + ((100*done)/total) + "% read";
		    }
		    status.setText(text);
		} catch (Exception ex) {
		}
    }
  
    public void windowClosing(WindowEvent evt) {
    	// Closing the window ends the whole program, not just this panel.
    	System.exit(0);
    }
  
    public void windowClosed(WindowEvent evt) {
    }
  
    public void windowOpened(WindowEvent evt) {
    }
  
    public void windowIconified(WindowEvent evt) {
    }
  
    public void windowDeiconified(WindowEvent evt) {
    }
  
    public void windowActivated(WindowEvent evt) {
    }
  
    public void windowDeactivated(WindowEvent evt) {
    }
  
    /**
     * The version is fixed, and setVersion does nothing, so the property cannot be changed.
     */
    public  String getVersion() {
    	return "4.08";
    }
    public void setVersion(String s) {
    }
  
    // Bean property: location of the top frame
    public String getCurrentLocation() {
    	// The location comes from the top frame. As a side effect, this call leaves "_top" as the
    	// browser's current frame.
    	browser.setCurrentFrame("_top");
    	return browser.getCurrentLocation();
    }
  
    public void setCurrentLocation(String url_s){
   	browser.gotoLocation(url_s);
    }
  
    // Bean property to toggle the status line visibility
    public void setVisibleStatus(boolean b) {
		// The flag stops the label from being removed or added twice. validate lays the panel out
		// again after the change.
		if (visibleStatus && !b) {
		    visibleStatus = false;
 	    	remove(status);
    	    validate();
		} else if (!visibleStatus && b) {
	    	visibleStatus = true;
	    	add("South", status);
	    	validate();
		}
    }
  
    public boolean isVisibleStatus() {
		return visibleStatus;
    }
  
    // Bean property to toggle the controls panel visibility
    public void setVisibleControl(boolean b) {
		// This follows the same pattern as the status line: only a real change touches the layout,
		// and the controls go back into the north slot.
		if (visibleControl && !b) {
    		visibleControl = false;
    		remove(controls);
    		validate();
		} else if (!visibleControl && b) {
    		visibleControl = true;
    		add("North", controls);
    		validate();
		}
    }
    
    public boolean isVisibleControl() {
		return visibleControl;
    }
	
    // methods needed to make the browser serializable
    public void writeExternal(ObjectOutput out) throws IOException {
        try {
	    // The four objects are written in this order, and readExternal reads them back in the same
	    // order, so any change must be made on both sides. An IOException is logged and rethrown;
	    // other exceptions pass through without the message.
	    out.writeObject(getSize());
	    out.writeObject(new Boolean(isVisibleControl()));
	    out.writeObject(getCurrentLocation());
	    out.writeObject(getName());
        } catch (IOException io){
            System.err.println("ICE Browser: cannot serialize");
            throw io;
        }
    }

    /**
     * Expects an instance built by the no-argument constructor, so the controls already exist. The
     * stored size, name and control visibility are applied, the saved location is loaded into the
     * top frame and the panel is made visible. Any failure, including a wrong cast or a missing
     * class, becomes an IOException that carries the cause.
     */
    public void readExternal(ObjectInput in) throws IOException {
        try {
	    Dimension dim = (Dimension)in.readObject();
	    Boolean b = (Boolean)in.readObject();
	    start_loc = (String)in.readObject();
	    String name = (String)in.readObject();
	    setSize(dim);
	    setName(name);
	    setVisibleControl(b.booleanValue());
    	    if (start_loc != null){
                browser.gotoLocation(start_loc, "_top", null);
            }
	    setVisible(true);
        } catch (Exception e){
            System.err.println("ICE Browser: cannot deserialize");
            throw new IOException("ICE Browser: cannot deserialize", e);
        }
    }

}
