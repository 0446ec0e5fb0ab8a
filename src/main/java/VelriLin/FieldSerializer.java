/*
 * A small state machine for one length-prefixed field. headerCount counts the four length bytes
 * in, then valueCount fills a buffer sized from them, across as many calls as the pieces need.
 */
package VelriLin;

/**
 * One field of a record: a four-byte big-endian length, then the bytes of value. read may be fed
 * the field in pieces; complete stays false until all of its bytes are there.
 */
class FieldSerializer {
  byte[] value = new byte[0];
  boolean complete = false;

  private byte[] header = new byte[4];
  private int headerCount = 0;
  private int valueCount = 0;

  public void write(ByteWriter writer) {
    for (int i = 0; i < 4; i++) {
      // The length goes out most significant byte first, the order read expects.
      writer.writeByte((value.length >> (24 - 8 * i)) & 0xFF);
    }
    writer.write(value);
  }

  // Reads what bytes holds of the field from startPos on, and returns the position after it.
  public int read(byte[] bytes, int startPos) {
    int pos = startPos;
    while (!complete && pos < bytes.length) {
      if (headerCount < 4) {
        header[headerCount++] = bytes[pos++];
        if (headerCount == 4) {
          // The length takes effect only once all four header bytes are in: 00 00 00 03 allocates
          // three bytes.
          value = new byte[((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF)];
        }
      } else {
        // Copies as much of the value as this piece still holds.
        int count = Math.min(value.length - valueCount, bytes.length - pos);
        System.arraycopy(bytes, pos, value, valueCount, count);
        valueCount += count;
        pos += count;
      }
      // A zero length completes right after the header. Once complete, later calls return startPos
      // unchanged.
      if (headerCount == 4 && valueCount == value.length) complete = true;
    }
    return pos;
  }
}
