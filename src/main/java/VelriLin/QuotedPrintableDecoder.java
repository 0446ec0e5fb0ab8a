/*
 * Keeps the undecoded tail bytes in pending between calls and puts them in front of the next
 * piece.
 */
package VelriLin;

import java.io.ByteArrayOutputStream;

/**
 * Decodes a quoted-printable body fed in pieces: =XY is the byte XY, = at the end of a line is a soft
 * line break. An = too near the end of a piece waits for the next one.
 */
class QuotedPrintableDecoder {
  private byte[] pending = new byte[0];

  byte[] decode(byte[] bytes, int startPos, int length) {
    byte[] in = new byte[pending.length + length];
    System.arraycopy(pending, 0, in, 0, pending.length);
    System.arraycopy(bytes, startPos, in, pending.length, length);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int i = 0;
    for (; i < in.length; i++) {
      if (in[i] != '=') {
        out.write(in[i]);
        continue;
      }
      // With fewer than two bytes after the =, it can't be judged yet. i stays on the =, so the =
      // and the rest go to pending.
      if (i + 2 >= in.length)
        break;
      int high = Character.digit(in[i + 1], 16);
      int low = Character.digit(in[i + 2], 16);
      if (in[i + 1] == '\r' && in[i + 2] == '\n')
        i += 2;
      else if (in[i + 1] == '\n')
        i += 1;
      else if (high >= 0 && low >= 0) {
        out.write(high * 16 + low);
        i += 2;
      }
      else
        out.write('=');
    }
    // After a full pass i equals in.length and pending empties. A piece ending ab=4 returns ab and
    // keeps =4.
    pending = new byte[in.length - i];
    System.arraycopy(in, i, pending, 0, pending.length);
    return out.toByteArray();
  }
}
