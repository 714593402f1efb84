/*
 * Fetches a URL on a background thread and routes the response to the frame. Connection failures
 * become escaped HTML messages appended to the frame. A .jar address is rewritten to a jam: URL
 * and fetched again. GIF and JPEG responses are shown through an IMG tag, "application" types are
 * saved to a file, and the parser gets everything else. stopThread sets a volatile flag that run
 * checks between steps, so a stopped load ends at its next check.
 */
package ice.htmlbrowser;

import java.awt.Component;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

class ProcessURL implements Runnable {

  ProcessURL(FrameInfo frame, Component comp, Parser parser, 
	URL url, String postData) {
	this.frame = frame;
	this.comp = comp;
	this.parser = parser;
	this.url = url;
	this.postData = postData;
  }

  /**
   * Starts at most one thread while procThread is set; repeated calls do nothing.
   */
  void startThread() {
	if (procThread != null)
	  return;
	procThread = new Thread(this);
	procThread.start();
  }

  /**
   * Does not interrupt the thread; run exits only when it next reads the stop flag.
   */
  void stopThread() {
	stop = true;
	procThread = null;
  }

  public void run() {
	String contentType;
	URL jamurl;
	boolean redirect;
	BrowserURLLoader loader;
	do {

	  // A new loader is built on each pass because a .jar redirect replaces url before the loop
	  // fetches again.
	  loader = new BrowserURLLoader(url, postData, comp, frame.getReferer());
	  if (stop)
		return;

	  contentType = null;
	  try {
		loader.getInputStream();
		// Uses the connection's URL after opening, which can differ from the requested one, so the
		// document base matches what was actually loaded.
		url = loader.getConnection().getURL();
		frame.setDocumentBase(url);
	  } catch (UnknownHostException e) {
		String a = "<H4>Unknown host : " + escapeHtml(e.getMessage()) + "<BR>" + "</H4>";
		frame.htmlAppend(a);
		return;
	  } catch (NoRouteToHostException e) {
		String m = 
		  "<hr>\n" +
		  "An error occurred while connecting to " + escapeHtml(url.toString()) +
		  "<dl><dt>The server responded with:</dt><dd>" + 
		  escapeHtml(e.getMessage()) + "</dd></dl><hr>";
		frame.htmlAppend(m);
		return;
	  } catch (BrowserAuthException e) {
		frame.htmlAppend(e.getMessage());
		return;
	  } catch (IOException e) {
		String a = "<H4>Cannot connect to " +
		  escapeHtml(url.toString()) + "</H4>";
		a += ("<p>" + escapeHtml(e.getMessage()));
		frame.htmlAppend(a);
		return;
	  } catch (Throwable e) { // a runtime exception or an error
		frame.htmlAppend("<H4>Cannot connect to " + escapeHtml(url.toString()) + "</H4><p>" + escapeHtml(e.toString()));
		return;
	  }

	  // contentType may be null
	  contentType = loader.getContentType();
	  // Substituting "unknown" keeps the equals and startsWith checks below from failing on null,
	  // and such content falls through to the parser.
	  if (contentType == null)
		contentType = "unknown";


	  if (stop) {
		close(loader);
		return;
	  }
	  String filename = url.getFile();
	  redirect = false;
	  if(filename.endsWith(".jar") || filename.endsWith(".JAR")) {
		try {
		  jamurl = constructJamURL(url);
		  close(loader);
		  url = jamurl;
		  // The loop repeats only while redirect is true; the jam: URL's file normally ends in the
		  // ref, such as "/index.html", so a second rewrite does not happen.
		  redirect = true;
		}
		catch(MalformedURLException e) {
		  String a = "A malformed URL was encounteredwhile connecting to " +
			escapeHtml(url.toString()) + "<dl><dt>The response was :</dt>" +
			"<dd>" + escapeHtml(e.getMessage()) + "</dd></dl><hr>";
		  frame.htmlAppend(a);
		  return;
		}
	  }
	} while(redirect);

	if (contentType.equals("image/gif") ||
		contentType.equals("image/jpeg")) {
	  // The image is loaded again by the page's IMG tag
	  close(loader);
	  String s = "<H4>" + escapeHtml(url.toString()) + "</H4>";
	  s += ("<P> <CENTER><IMG SRC=\"" +escapeHtml(url.toString())+ "\"></CENTER>");
	  frame.htmlAppend(s);
	  return;
	}
	// "application" content is saved to a file instead of being displayed
	if (contentType.startsWith("application")) {
	  saveFromStream(loader, url.getFile());
	  return;
	}

	if (stop) {
	  close(loader);
	  return;
	}

	try {
	  LexCache lcache = Browser.getLexCache();
	  LexCacheCell cacheCell = null;
	  // Only plain GET requests without a '?' in the path go through the lex cache; posted or
	  // queried pages are parsed with a null cache cell.
	  if (postData == null && url.getFile().indexOf('?')<0 &&
			lcache != null ) {
		cacheCell = lcache.beginCaching(url, contentType);
		parser.setLexURLLoader(loader, contentType, cacheCell);
	  } else
		parser.setLexURLLoader(loader, contentType,null);
	}
	catch (IOException e) {
	  String a = "<H4>Cannot connect to " +
		escapeHtml(url.toString()) + "<BR>" + "</H4>";
	  frame.htmlAppend(a + escapeHtml(e.getMessage()));
	  return;
	}
  }

  private URL constructJamURL(URL url) throws MalformedURLException {
	String protocol = url.getProtocol();
	String host = url.getHost();
	if (url.getPort() != -1)
	  host += ":" + url.getPort();
	String file = url.getFile();
	String ref = url.getRef();
 		   
    String urlstr = protocol + "://" + host + file;

	if(ref == null || ref.equals("")) 
	  ref = "index.html";

	String encoded = URLEncoder.encode(urlstr);
	return new URL("jam://" + encoded + "/" + ref);
  }
  private void saveFromStream(BrowserURLLoader loader, String filename) {
	try {
	  BrowserTools tools = new BrowserTools(comp);
	  tools.saveFromStream(loader.getInputStream(), filename);
	} catch (java.io.IOException e) {
	  String a = "<H4>Could not save " +
		escapeHtml(url.toString()) + "</H4>";
	  frame.htmlAppend(a);
	  return;
	}
	String a = "<H4>" + escapeHtml(url.toString()) + "<BR>" + "File download complete " + "</H4>";
	frame.htmlAppend(a);
  }


  /** Closes the stream of a loader whose content is not read. */
  private static void close(BrowserURLLoader loader) {
	try {
	  loader.getInputStream().close();
	} catch (IOException e) { }
  }

  /**
   * Replaces the five HTML-special characters, so "a<b" becomes "a&lt;b"; String.valueOf turns a
   * null message into the text "null".
   */
  private static String escapeHtml(String s) {
	s = String.valueOf(s);
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	  char c = s.charAt(i);
	  switch (c) {
	  case '&': sb.append("&amp;"); break;
	  case '<': sb.append("&lt;"); break;
	  case '>': sb.append("&gt;"); break;
	  case '"': sb.append("&quot;"); break;
	  case '\'': sb.append("&#39;"); break;
	  default: sb.append(c);
	  }
	}
	return sb.toString();
  }

  /**
   * Volatile so that a write from stopThread on another thread is seen by run.
   */
  private volatile boolean stop = false;
  private URL url;
  private FrameInfo frame;
  private Component comp;
  private Parser parser;
  private String postData;
  private Thread procThread;
}
