/*
 * Adds fixed-width integer writers on top of ByteArrayOutputStream, each built from single-byte
 * write calls that keep only the low eight bits of their argument.
 */
package VelriLin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * A growable buffer for a TDS message. writeShort and writeIntBigEndian are big-endian (the
 * PRELOGIN option table, versions); writeUnsignedShort, writeInt and writeLong little-endian.
 */
public class TdsOutputStream extends ByteArrayOutputStream {
  public static byte[] encode(String text, Charset charset) {
    return text.getBytes(charset);
  }

  public void writeByte(int value) {
    write(value);
  }

  public void writeShort(int value) {
    write(value >>> 8);
    write(value);
  }

  public void writeUnsignedShort(int value) {
    write(value);
    write(value >>> 8);
  }

  public void writeInt(int value) {
    // Two little-endian halves, low half first, so 0x12345678 is written 78 56 34 12.
    writeUnsignedShort(value);
    writeUnsignedShort(value >>> 16);
  }

  public void writeIntBigEndian(int value) {
    // High half first through writeShort, so 0x12345678 is written 12 34 56 78.
    writeShort(value >>> 16);
    writeShort(value);
  }

  public void writeLong(long value) {
    writeInt((int) value);
    writeInt((int) (value >>> 32));
  }
}
