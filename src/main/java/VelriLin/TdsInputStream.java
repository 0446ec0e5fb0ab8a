/*
 * Wraps a byte array in a little-endian ByteBuffer and reads TDS fields from it in sequence, each
 * read advancing the one shared position. mark and reset save and restore that position, while
 * seek and skip move it directly.
 */
package VelriLin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * A read cursor over the bytes of a TDS message. Numbers are little-endian unless the
 * method name says big-endian; strings are UTF-16LE. Reading past the end throws.
 */
public class TdsInputStream {
  private final ByteBuffer buffer;
  private int markPos;

  public TdsInputStream(byte[] data) {
    // Wrapping shares the caller's array instead of copying it, so later changes to data show up
    // in reads.
    buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
  }

  public static String decode(byte[] bytes, int offset, int length, Charset charset) {
    return new String(bytes, offset, length, charset);
  }

  public int readUnsignedByte() {
    return buffer.get() & 0xFF;
  }

  public int readUnsignedShort() {
    // Masking gives a range of 0 to 65535, so bytes 0xFF 0xFF read as 65535 rather than -1.
    return buffer.getShort() & 0xFFFF;
  }

  public int readBigEndianShort() {
    // Reverses the little-endian read, so bytes 0x12 0x34 give 0x1234.
    return Short.reverseBytes(buffer.getShort()) & 0xFFFF;
  }

  public int readInt() {
    return buffer.getInt();
  }

  public long readUnsignedInt() {
    return buffer.getInt() & 0xFFFFFFFFL;
  }

  public long readLong() {
    return buffer.getLong();
  }

  public float readFloat() {
    return buffer.getFloat();
  }

  public double readDouble() {
    return buffer.getDouble();
  }

  public byte[] readBytes(int length) {
    byte[] bytes = new byte[length];
    buffer.get(bytes);
    return bytes;
  }

  public void readFully(byte[] bytes, int length) {
    buffer.get(bytes, 0, length);
  }

  // Reads length bytes of UTF-16LE text.
  public String readString(int length) {
    // The length is a byte count, so 4 bytes give a two-character string.
    return decode(readBytes(length), 0, length, Charsets.UNICODE);
  }

  public String readRemainingString() {
    return readString(buffer.remaining());
  }

  public boolean hasRemaining() {
    return buffer.hasRemaining();
  }

  public void mark() {
    markPos = buffer.position();
  }

  /**
   * Only one mark is held: a second mark replaces it, and reset before any mark returns to
   * position 0.
   */
  public void reset() {
    buffer.position(markPos);
  }

  // Moves to an absolute position in the message.
  public void seek(int position) {
    buffer.position(position);
  }

  public void skip(int length) {
    buffer.position(buffer.position() + length);
  }
}
