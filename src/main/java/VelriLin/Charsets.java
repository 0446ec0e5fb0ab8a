/*
 * Shared Charset constants; windows-1252 is looked up by name once, when the class loads.
 */
package VelriLin;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// Character sets of TDS text: single-byte (PRELOGIN, CHAR/VARCHAR/TEXT) and UTF-16LE (all else).
class Charsets {
  static final Charset DEFAULT = Charset.forName("windows-1252");
  static final Charset UNICODE = StandardCharsets.UTF_16LE;
}
