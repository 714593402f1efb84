package ice.htmlbrowser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An applet in the document (&lt;applet&gt; with its &lt;param&gt;s). The box that created a
 * running applet is its owner: the applet's stub and context, with the thread of the loader's
 * thread group that calls init, start, stop and destroy in turn. Owners are kept per frame name
 * and page URL, so the boxes of a page shown again take over the applets it had. A class that
 * can't be loaded leaves an empty frame of the given size.
 */

class BoxApplet extends Box implements ActiveBox, AppletStub, AppletContext, Runnable{

	private static final int SHOW = 1, HIDE = 2, DESTROY = 3;

	/** frame name + " " + page URL → Vector of owners, in page order */
	private static Hashtable cache = new Hashtable();

	private FrameInfo frame;
	private String code, codebase, archive, name;
	private Hashtable params = new Hashtable();
	private URL pageURL;
	private BoxApplet owner;
	private Throwable error;

	// Owner only: the applet and its state.
	private Applet applet;
	private URL codebaseURL;
	private BrowserClassLoader loader;
	private String key;
	private Vector commands = new Vector();
	private boolean inited, dead;
	private volatile boolean active;
	/** False once the page is left, so that the page shown again may take the applet over. */
	private volatile boolean inUse;
	/** The box showing the applet now. */
	private volatile BoxApplet current;



	/**
	* Width or height -1 (missing) becomes 100.
	*/

	BoxApplet(DocContainer doc, FrameInfo frame, String code, String codebase, String archive,
			String name, int width, int height){

		super(doc);

		this.frame = frame;
		this.code = code;
		this.codebase = codebase;
		this.archive = archive;
		this.name = name;
		pageURL = frame.getDocumentBase();
		resize(width < 0 ? 100 : width, height < 0 ? 100 : height);
	}



	void addParam(String name, String value){

		if(name != null && value != null)
			params.put(name.toLowerCase(), value);
	}



	/**
	* Takes over an applet the page had, or loads the class and creates the applet, then shows it.
	*/

	void finishApplet(){

		String key = frame.getName() + " " + pageURL;

		synchronized(BoxApplet.class){
			Vector owners = (Vector)cache.get(key);
			for(int i = 0; owners != null && i < owners.size(); i++){
				BoxApplet b = (BoxApplet)owners.elementAt(i);
				if(!b.inUse && b.code.equals(code)){
					owner = b;
					break;
				}
			}
		}

		if(owner == null){
			try{
				create(key);
			}catch(Exception e){
				error = e;
				return;
			}catch(LinkageError e){
				error = e;
				return;
			}
		}

		owner.current = this;
		owner.inUse = true;
		Dimension d = owner.applet.getSize();
		resize(d.width, d.height);
		doc.setAWTComponent(this, owner.applet);
	}



	private void create(String key) throws Exception{

		URL cb = new URL(pageURL, codebase == null ? "." : codebase.endsWith("/") ? codebase : codebase + "/");
		loader = BrowserClassLoader.getBrowserClassLoader(cb.toString(), cb.toString());
		if(archive != null){
			StringTokenizer st = new StringTokenizer(archive, ",");
			String[] list = new String[st.countTokens()];
			for(int i = 0; i < list.length; i++)
				list[i] = st.nextToken().trim();
			loader.setArchiveList(list);
		}

		String cls = code.endsWith(".class") ? code.substring(0, code.length() - 6) : code;
		applet = (Applet)loader.loadClass(cls.replace('/', '.'), true).newInstance();
		applet.setSize(width, height);
		applet.setStub(this);
		codebaseURL = cb;
		this.key = key;
		owner = this;

		synchronized(BoxApplet.class){
			Vector owners = (Vector)cache.get(key);
			if(owners == null){
				owners = new Vector();
				cache.put(key, owners);
			}
			owners.addElement(this);
		}

		Thread t = new Thread(loader.getThreadGroup(), this, "applet " + code);
		t.setDaemon(true);
		t.start();
	}



	/**
	* The frame of an applet that could not be loaded.
	*/

	void paint(Graphics g){

		if(owner == null){
			g.setColor(Color.gray);
			g.drawRect(0, 0, width - 1, height - 1);
			g.drawString(String.valueOf(code), 4, 14);
		}
	}



	/**
	* Stops, destroys and forgets the applets of a page in a frame; null and null: all of them.
	*/

	static synchronized void removeCachedApplets(String frameName, String url){

		Enumeration keys = cache.keys();
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			if(frameName != null && !key.equals(frameName + " " + url))
				continue;
			Vector owners = (Vector)cache.remove(key);
			for(int i = 0; i < owners.size(); i++)
				((BoxApplet)owners.elementAt(i)).command(DESTROY);
		}
	}



	/**
	* Parsing is done: init (the first time) and start; a class that can't be loaded tells why.
	*/

	public void activeShow(){

		if(owner != null)
			owner.command(SHOW);
		else
			frame.showStatus("Applet " + code + " can't be loaded: " + error);
	}



	/**
	* The page is left: stop, and the applet waits for the page to be shown again.
	*/

	public void activeHide(){

		if(owner != null){
			owner.command(HIDE);
			owner.inUse = false;
		}
	}



	/**
	* Stop was pressed.
	*/

	public void activeInterrupt(){

		if(owner != null)
			owner.command(HIDE);
	}



	private synchronized void command(int what){

		if(dead)
			return;
		if(what == DESTROY)
			dead = true;
		commands.addElement(new Integer(what));
		notifyAll();
	}



	/**
	* The applet's thread: runs the commands in the order given, until destroy.
	*/

	public void run(){

		for(;;){
			int what;
			synchronized(this){
				while(commands.isEmpty()){
					try{
						wait();
					}catch(InterruptedException e){
					}
				}
				what = ((Integer)commands.remove(0)).intValue();
			}

			try{
				if(what == SHOW){
					if(!inited){
						inited = true;
						applet.init();
						applet.validate();
					}
					if(!active){
						active = true;
						applet.start();
					}
				}else if(active){
					active = false;
					applet.stop();
				}
				if(what == DESTROY && inited)
					applet.destroy();
			}catch(Exception e){
				current.frame.showStatus("Applet " + code + ": " + e);
			}catch(LinkageError e){
				current.frame.showStatus("Applet " + code + ": " + e);
			}

			if(what == DESTROY)
				return;
		}
	}



	// AppletStub, on the owner

	public boolean isActive(){

		return active;
	}

	public URL getDocumentBase(){

		return pageURL;
	}

	public URL getCodeBase(){

		return codebaseURL;
	}

	public String getParameter(String name){

		return (String)current.params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext(){

		return this;
	}

	public void appletResize(int width, int height){

		BoxApplet box = current;
		box.resize(width, height);
		box.doc.doFullLayout();
	}



	// AppletContext, on the owner

	public Image getImage(URL url){

		return loader.getImage(url);
	}

	/**
	* No sound.
	*/

	public AudioClip getAudioClip(URL url){

		return null;
	}

	/**
	* The applets of this page.
	*/

	public Enumeration getApplets(){

		Vector v = new Vector();
		synchronized(BoxApplet.class){
			Vector owners = (Vector)cache.get(key);
			for(int i = 0; owners != null && i < owners.size(); i++)
				v.addElement(((BoxApplet)owners.elementAt(i)).applet);
		}
		return v.elements();
	}

	public Applet getApplet(String name){

		synchronized(BoxApplet.class){
			Vector owners = (Vector)cache.get(key);
			for(int i = 0; owners != null && i < owners.size(); i++){
				BoxApplet b = (BoxApplet)owners.elementAt(i);
				if(name.equals(b.name))
					return b.applet;
			}
		}
		return null;
	}

	public void showDocument(URL url){

		showDocument(url, null);
	}

	/**
	* Followed like a clicked link, on the event thread where clicks are handled.
	*/

	public void showDocument(final URL url, String target){

		final FrameInfo f = current.frame;
		final String t = target == null ? "_self" : target;
		EventQueue.invokeLater(new Runnable(){
			public void run(){
				f.passMouseOverLink(1, url.toString(), t, null, null);
			}
		});
	}

	public void showStatus(String status){

		current.frame.showStatus(status);
	}

	/**
	* Streams are not kept.
	*/

	public void setStream(String key, InputStream stream){
	}

	public InputStream getStream(String key){

		return null;
	}

	public Iterator getStreamKeys(){

		return new Vector().iterator();
	}
}
