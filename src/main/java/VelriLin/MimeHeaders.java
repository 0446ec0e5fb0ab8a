/*
 * Looks up a header by a linear scan of {name, value} pairs, like those parseHeaders fills.
 */
package VelriLin;

import java.util.Vector;

class MimeHeaders {
  // The value of the first header named name, ignoring case; "" when there is none.
  static String getHeader(Vector<String[]> headers, String name) {
    for (String[] header : headers) {
      if (header[0].equalsIgnoreCase(name))
        return header[1];
    }
    return "";
  }
}
