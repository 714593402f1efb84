/*
 * Serves resources stored inside a JAR file. The constructor decodes the JAR's URL, loads that JAR
 * into a browser class loader and keeps the entry name. The content methods call connect when
 * needed, and connect opens the entry through that loader. The content type comes from the entry's
 * file extension.
 */
package ice.protocols.jam;

import ice.htmlbrowser.BrowserClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class JamConnection extends URLConnection {

  private Object resource;
  private String name;
  private ClassLoader classLoader;
  private URL jarUrl;

  protected JamConnection(URL url) throws MalformedURLException, IOException {
    super(url);
    // the host part carries the escaped URL of the JAR file
    JamURLDecoder jamURLDecoder = new JamURLDecoder();
    String decodedURLString;
    try {
      // Decoding can fail with a NumberFormatException, which is rethrown as a
      // MalformedURLException so callers see one error type for a bad URL.
      decodedURLString = jamURLDecoder.decode(url.getHost());
    }
    catch (NumberFormatException E) {
      MalformedURLException nE;
      nE = new MalformedURLException("jam Protocol : Bad escape in embedded URL "
          + url.getHost());
      nE.fillInStackTrace();
      throw nE;
    }
    try {
      jarUrl = new URL(decodedURLString);
    }
    catch (MalformedURLException E) {
      MalformedURLException nE;
      nE = new MalformedURLException("jam Protocol : Bad embedded URL "
          + decodedURLString);
      nE.fillInStackTrace();
      throw nE;
    }

    // The JAR URL is passed as both arguments. The JAR is loaded before any resource lookup so
    // connect can find entries in it.
    BrowserClassLoader browserClassLoader = BrowserClassLoader
        .getBrowserClassLoader(jarUrl.toString(), jarUrl.toString());
    browserClassLoader.loadJar(jarUrl);
    classLoader = browserClassLoader;

    name = url.getFile();
    // Class loader resource names have no leading slash, so "/img/a.gif" becomes "img/a.gif".
    if (name.startsWith("/")) {
      name = name.substring(1);
    }
  }

  public void connect() throws IOException {
    InputStream resourcestream;
    // A null stream means the entry is missing. The IOException leaves connected false, so a later
    // call tries again.
    resourcestream = classLoader.getResourceAsStream(name);
    if (resourcestream == null) {
      resource = null;
      throw new IOException(name + " not in JAR file");
    }
    else {
      resource = resourcestream;
      connected = true;
    }
  }

  public Object getContent() throws IOException {
    if (!connected) {
      connect();
    }
    return resource;
  }

  public String getContentType() {
    String type;
    type = JamConnection.guessContentTypeFromName(name);
    // Falls back to the local extension table only when the standard name map gives null or
    // "unknown".
    if (type == null || type.equals("unknown")) {
      type = getContentTypeFor(name);
    }
    return type;
  }

  public InputStream getInputStream() throws IOException {
    if (!connected) {
      connect();
    }

    if (resource instanceof InputStream) {
      return (InputStream) resource;
    }
    else {
      // Reached only if resource holds something other than a stream. A new stream is then opened.
      return classLoader.getResourceAsStream(name);
    }
  }

  /**
   * Pairs of extension and MIME type, searched in order with case ignored.
   */
  static String[][] contentMap = { {"html", "text/html"}, {"htm", "text/html"},
      {"zip", "application/zip"}, {"txt", "text/plain"}};

  public String getContentTypeFor(String name) {
    String type, ext;
    // "readme" has no dot, so the result is "unknown". "page.HTM" gives ext "HTM", which matches
    // "htm" and returns "text/html".
    int i = name.lastIndexOf('.');
    if (i < 0) {
      return "unknown";
    }
    try {
      ext = name.substring(i + 1);
    }
    catch (StringIndexOutOfBoundsException E) {
      ext = "";
    }

    for (i = 0; i < contentMap.length; i++) {
      if (ext.equalsIgnoreCase(contentMap[i][0])) {
        return contentMap[i][1];
      }
    }
    // Extensions not in the table, including the empty one from a trailing dot, give "unknown".
    return "unknown";
  }

}
