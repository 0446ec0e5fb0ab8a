/*
 * Splits a raw header block into {name, value} pairs and appends them to the caller's list.
 */
package VelriLin;

import java.util.Vector;

class MimeParser {
  // Adds the headers of a header block to headers as {name, value} pairs. A line that starts with a
  // space or a tab continues the header before it.
  static void parseHeaders(Vector<String[]> headers, String headerString) {
    // Accepts both CRLF and bare LF line ends.
    String[] lines = headerString.split("\r?\n");
    for (String line : lines) {
      if ((line.startsWith(" ") || line.startsWith("\t")) && headers.size() > 0) {
        String[] last = headers.lastElement();
        // The continuation keeps its leading space inside the value: a followed by " b" gives a b.
        last[1] = (last[1] + line).trim();
        continue;
      }
      int pos = line.indexOf(':');
      // A line without a colon, or starting with one, is dropped, as is a continuation before any
      // header.
      if (pos > 0)
        headers.add(new String[] { line.substring(0, pos).trim(), line.substring(pos + 1).trim() });
    }
  }
}
