package ice.htmlbrowser;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The main AppletClassLoader.  This is cached, one per key -- if the user
 * has mucliple applets on one page (or say on different pages), the loaded
 * classes for these applets will share the same BrowserClassLoader.  This class
 * also caches loaded class objects, so that classes will be loaded
 * only once.
 */
public class BrowserClassLoader extends ClassLoader {

	BrowserAppletThreadGroup threadGroup;

	/**
	 * A malformed codebase is ignored and leaves codebase null, so class URLs must then be
	 * absolute.
	 */
	BrowserClassLoader(String codebase)
	{
		if(codebase !=null)
			try {
				this.codebase = new java.net.URL(codebase);
			} catch (java.net.MalformedURLException e) {}
	}

	BrowserClassLoader(java.net.URL codebase)
	{
		this.codebase = codebase;
	}

	/**
	 * iff the BrowserClassLoader for key exists, return that.
	 * otherwise, create an return a new BrowserClassLoader object.
	 */
	public static BrowserClassLoader getBrowserClassLoader(String key,
	String codebase){
		// One loader per key. An existing loader is returned as is, even if the given codebase
		// differs.
		synchronized (loaderCache){
			Object br = loaderCache.get(key);
			if (br == null){
			    	BrowserClassLoader cl = new BrowserClassLoader(codebase);
				loaderCache.put(key, cl);
				return cl;
			}
			else{
				return (BrowserClassLoader)br;
			}
		}
	}


	/**
	 * load the desired class.
	 *
	 * @param className	full qualified name of desired class
	 */
	public synchronized Class loadClass(String className, boolean resolveIt)
		    throws ClassNotFoundException {
		Class result;
		byte data[];

		java.net.URL url = constructURL(className);

		String id;
		if (url != null)
			id = url.toString();
		else
		    	id = className;

		// first check applet cache, then system
		result = (Class) appletCache.get(id);
		if (result == null){
			try{
				// System classes always take precedence, and are returned without resolving.
				return findSystemClass(className);
			} catch (ClassNotFoundException e){
			}
		}

		// Classes from archives come before a download from the codebase.
		if ((result == null) && (archiveList != null)) {
			data = loadClassDataFromJAR(className);
			if (data != null) {
			    	result = defineClass(className, data, 0, data.length);
				appletCache.put(id, result);
			}
		}

		if ((result == null) && (url != null)) {
			data = loadClassDataFromURL(className, url);
			if (data != null) {
			  	result = defineClass(className, data, 0, data.length);
				if (result != null)
					appletCache.put(id, result);
			}
	  	}

		if (result == null)
			throw(new ClassNotFoundException("Class <"+className+
						"> not found anywhere"));

		if (resolveIt) {
			resolveClass(result);
		}

		return result;
	}


	/**
	 * load the desired class from the archive list.
	 */
	private synchronized byte[] loadClassDataFromJAR(String className) {
		String tmpClassString = className;

		if (tmpClassString.indexOf(".") >= 0)
			tmpClassString = tmpClassString.replace('.', '/');
		String fileName = new StringBuffer(tmpClassString).
								append(".class").toString();

		java.net.URL url;
		try {
			url = new java.net.URL(codebase, fileName);
		}
		catch(java.net.MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		// Archive entries are stored under URLs relative to the codebase, not the archive, so this
		// key matches what loadJar stored.
		return (byte[]) jarRAMDisk.get(url);
	}

	/**
	 * connect to the specified URL and return the bytes of the source at
	 * that location.
	 */
	private synchronized byte[] loadClassDataFromURL(String className,
					 java.net.URL url) throws ClassNotFoundException
	{
		try {
			return new BrowserURLLoader(url).loadURL();
		}
		catch (java.io.IOException e) {
			throw new ClassNotFoundException(e.getMessage());
		}
	}


	/**
	 * retrieve the necessary image as indicated by the supplied URL.
	 */
	java.awt.Image getImage(java.net.URL url) {
		java.awt.Toolkit awt_toolkit;
		java.awt.Image img = null;
		byte[] imgData;

		awt_toolkit = java.awt.Toolkit.getDefaultToolkit();

		// check the files loaded from jars first
		imgData = (byte[])jarRAMDisk.get(url);
		if (imgData != null) {
			img = awt_toolkit.createImage(imgData);
			if (img != null)
				return img;
		}

		return (new BrowserURLLoader(url)).getImage();
	}


	/**
	 * Given a URL to a jar file; retrieve the archive and proccess into
	 * RAMDisk.  This function extracts the constituent files from the
	 * stored zip image and creates a URL handle for retrieving it later.
	 */
	public void loadJar(java.net.URL source) {

			// check if this jar file already exists
		if (loadedJarFiles.get(source)!=null)
			return;

			// first grab the raw jar file and store it
		InputStream inStream;
		ZipInputStream zipStream = null;
		BrowserURLLoader urlp = new BrowserURLLoader( source);
		try {
			inStream = urlp.getInputStream();
			// use a BufferedInputStream to force the mark capability.
			inStream = new BufferedInputStream(inStream);

		} catch(Exception e) {
			return;
		}

		byte buf[] = new byte[1024];
		try {
			zipStream = new ZipInputStream(inStream);
			ZipEntry zipEntry;

			for(; (zipEntry=zipStream.getNextEntry())!=null; ) {
				String cName = zipEntry.getName();
				java.net.URL url;
				try {
					url = new java.net.URL(codebase, cName);
				}
				catch(java.net.MalformedURLException e) {
					e.printStackTrace();
					// A bad entry name stops the whole archive. Entries stored before it stay, but
					// the archive is not marked as loaded.
					return;
				}
				java.io.ByteArrayOutputStream bos =
				  new java.io.ByteArrayOutputStream();

				for(; ; ) {
					int n = zipStream.read(buf);
					if(n < 0)
						break;
					bos.write(buf, 0, n);
				}
				// Each entry is read to its end into memory. Directories become empty arrays.
				byte[] entryData = bos.toByteArray();
				jarRAMDisk.put(url, entryData);
			}
		} catch(java.io.IOException e) {
			return;
		} catch(Throwable e) {
			return;
		}
		finally{
			if (zipStream != null)
				try { zipStream.close(); } catch (Exception e){}
		}
		//mark this jar file as loaded
		loadedJarFiles.put(source, source);
	}


	/**
	 * Given the class name, create the corresponding URL.
	 */
	private java.net.URL constructURL(String className) {
		java.net.URL url = null;
		String tmpClassString = className;

		// URL requires . be replaced with /
		if (tmpClassString.indexOf(".") >= 0)
			tmpClassString = tmpClassString.replace('.', '/');
		// Without a codebase, the class path must form an absolute URL on its own, or null is
		// returned.
		if (codebase == null){

			try{
				url = new java.net.URL(new StringBuffer(tmpClassString).
							append(".class").toString());
			} catch (java.net.MalformedURLException e){
				return null;
			}
	   	}

		else{
			try {
				url = new java.net.URL(codebase,
							new StringBuffer(tmpClassString)
								.append(".class").toString());

			} catch (java.net.MalformedURLException e) {
				return null;
			}

		}

		return url;
	}


	/**
	 * given an array of the strings containg jar file names, load the jar
	 * files.
	 *
	 * @param   archiveList array of srings of jar file names
	 */
	void setArchiveList(String[] archiveList) {
		this.archiveList = archiveList;
		for (int jc=0;jc<archiveList.length;jc++) {
		    	try {
				// A malformed archive name is skipped so the rest still load.
				loadJar(new java.net.URL(codebase, archiveList[jc]));
			} catch (java.net.MalformedURLException e) {
				//proceed regardless
			}
		}
	}


	synchronized ThreadGroup getThreadGroup(){
		// A destroyed group cannot take new threads, so it is rebuilt. As a daemon group, it is
		// destroyed once its last thread ends.
		if ((threadGroup == null) || (threadGroup.isDestroyed()))
		{
			threadGroup = new BrowserAppletThreadGroup(new
			      StringBuffer(String.valueOf(codebase)).
			      append("-threadGroup").toString());
		      threadGroup.setDaemon(true);
		}
		return threadGroup;
	}



	public static synchronized Object getSecurityContext(ClassLoader cl) {
		if ( cl instanceof BrowserClassLoader) {
			// The codebase serves as the security context. Loaders of any other type give null.
			return ((BrowserClassLoader)cl).codebase;
		} else {
			return null;
		}
	}


	/**
	 * get the class resource anywhere.
	 * <ol>
	 * <li>If the resource is found by the system, a normal URL is returned.
	 * <li>Otherwise, if archives are loaded, a URL with the protocol
	 *    massaged is returned.
	 * <li>Otherwise, null is returned.
	 * </ol>
	 *
	 * @param   name        the resource path + filename
	 * @return        URL to requested resource
	 *
	 */
	public java.net.URL getResource(String name) {
		java.net.URL lookedUp = null;

		lookedUp = ClassLoader.getSystemResource(name);
		if (lookedUp != null)
			return lookedUp;

		// Only when archives were set, and without checking that the resource is in them.
		if (archiveList != null){
			try {

			return new java.net.URL("jam"+
				"://"+URLEncoder.encode(codebase.toString())+"/"+name);
			} catch(java.net.MalformedURLException eat){}
		}
		return null;
	}

	/**
	 * get the class resource anywhere: first from the system, then from
	 * the loaded jar files, then from the codebase.
	 *
	 * @param   name        the resource path + filename
	 * @return        an InputStream to the named resource, or null
	 *
	 */
	public InputStream getResourceAsStream(String name) {

		InputStream is = null;

		is = ClassLoader.getSystemResourceAsStream(name);
		if(is != null)
			return is;

		is = getResourceAsStreamFromJar(name);
		if(is != null)
			return is;
		else
			return getResourceAsStreamFromURL(name);
	}


	private InputStream getResourceAsStreamFromJar(String name) {
		// an entry of the jarRAMDisk means this is a resource in a
		// jar file
		java.net.URL url;
		try {
			url = new java.net.URL(codebase, name);
		}
		catch(java.net.MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		byte[] tmpBytes = (byte[]) jarRAMDisk.get(url);

		if (tmpBytes != null)
			return new java.io.BufferedInputStream(
					new java.io.ByteArrayInputStream(tmpBytes));

		return null;
	}


	private InputStream getResourceAsStreamFromURL(String name) {

		java.net.URL url;

		// try a simple URL to the codeBase
		try {
			url = new java.net.URL( codebase, name);
		} catch(java.net.MalformedURLException e) {
			return null;
		}

		InputStream is = null;
		try {
			BrowserURLLoader ph = new BrowserURLLoader(url);
			is = ph.getInputStream();

			// check if this is a http connection and if the response
			// code was 4xx or 5xx
			if (ph.getConnection() instanceof java.net.HttpURLConnection) {
				int respCode = ((java.net.HttpURLConnection)ph.getConnection()).
								getResponseCode();
				// An HTTP error status counts as not found, like any exception while opening.
				if (respCode >= 400) {
					is = null;
				}
			}
		}
		catch (Exception e){
			is = null;
		}

		return is;
	}


	public String toString() {
		return new StringBuffer().append(super.toString()).append(
			codebase==null?"<null>":"<"+codebase.toString()+">").toString();
	}


	private static Hashtable appletCache = new Hashtable();
	private static Hashtable loaderCache = new Hashtable();
	private java.net.URL codebase;
	private Hashtable loadedJarFiles = new Hashtable();


	// hashtable to store files from jar
	private Hashtable jarRAMDisk = new Hashtable();

	private String[] archiveList;

}
