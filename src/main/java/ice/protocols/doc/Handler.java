package ice.protocols.doc;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The doc: protocol, found by the JDK through java.protocol.handler.pkgs. A doc: URL can be
 * written, but opening one fails: DocConnection refuses it.
 */
public class Handler extends URLStreamHandler {

  protected URLConnection openConnection(URL u) throws IOException {
    return new DocConnection(u);
  }

}
