/*
 * Keeps the base64 characters that did not yet fill a group of four in pending, so each decode
 * call returns only the bytes of whole groups and the rest wait for the next piece.
 */
package VelriLin;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Decodes a base64 body fed in pieces. Characters outside the base64 alphabet (line breaks) are
 * skipped; a group of four split between two pieces is decoded with the later one.
 */
class Base64Decoder {
  private ByteArrayOutputStream pending = new ByteArrayOutputStream();

  byte[] decode(byte[] bytes, int startPos, int length) {
    for (int i = startPos; i < startPos + length; i++) {
      int c = bytes[i];
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '=')
        pending.write(c);
    }
    byte[] chars = pending.toByteArray();
    // For example, 10 kept characters give whole 8: two groups are decoded now and two are carried
    // over.
    int whole = chars.length - chars.length % 4;
    pending.reset();
    pending.write(chars, whole, chars.length - whole);
    byte[] group = new byte[whole];
    System.arraycopy(chars, 0, group, 0, whole);
    return Base64.getDecoder().decode(group);
  }
}
