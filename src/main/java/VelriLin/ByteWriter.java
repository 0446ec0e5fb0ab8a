/*
 * Wraps a ByteArrayOutputStream: writeByte keeps the low eight bits of its int, and toByteArray
 * returns everything written so far.
 */
package VelriLin;

import java.io.ByteArrayOutputStream;

// A growable byte buffer.
class ByteWriter {
  private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  public void writeByte(int value) {
    bytes.write(value);
  }

  public void write(byte[] value) {
    bytes.write(value, 0, value.length);
  }

  public byte[] toByteArray() {
    return bytes.toByteArray();
  }
}
