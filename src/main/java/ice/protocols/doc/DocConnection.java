/*
 * Refuses every URL of the doc scheme: the constructor always throws, so no instance is ever
 * created and the stub methods cannot be reached through one.
 */
package ice.protocols.doc;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DocConnection extends URLConnection {

  private static boolean debug = false;
  private Object resource;
  private String name;
  private ClassLoader classLoader;
  private URL jarUrl;

  protected DocConnection(URL url) throws MalformedURLException, IOException {
    super(url);
    // Any subclass constructor must run this one too, so construction fails for every URL of this
    // scheme and a MalformedURLException reaches the caller.
    throw new MalformedURLException("doc protocol not supported");
  }

  public void connect() throws IOException {
  }

  public Object getContent() throws IOException {
    return null;
  }

  public String getContentType() {
    return "unknown";
  }

  public InputStream getInputStream() throws IOException {
    return null;
  }

}
