/*
 * A running checksum, fed byte ranges and read back as a number or as bytes.
 */
package VelriLin;

public interface ChecksumEngine {
  // Adds length bytes of buf, starting at offset, to the checksum.
  void update(byte[] buf, int offset, int length);

  long getValue();

  // The value as bytes, most significant first.
  byte[] getValueBytes();
}
