package ice.protocols.jam;

import java.net.URLDecoder;
import java.nio.charset.Charset;

/**
 * Turns the host part of a jam: URL back into the URL of its JAR file: reverses
 * URLEncoder.encode, so '+' becomes a space and %XX the character it escapes.
 */
public class JamURLDecoder {

  /**
   * Throws NumberFormatException on a bad or incomplete % escape.
   */
  public String decode(String s) {
    try {
      // URLEncoder.encode(String) escapes the bytes of the platform charset.
      return URLDecoder.decode(s, Charset.defaultCharset());
    }
    catch (IllegalArgumentException e) {
      throw new NumberFormatException(e.getMessage());
    }
  }

}
