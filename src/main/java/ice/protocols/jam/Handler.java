package ice.protocols.jam;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The jam: protocol, found by the JDK through java.protocol.handler.pkgs: jam://ESCAPED/entry
 * names an entry of the JAR file whose escaped URL is the host part.
 */
public class Handler extends URLStreamHandler {

  protected URLConnection openConnection(URL u) throws IOException {
    return new JamConnection(u);
  }

}
