/*
 * Callback interface for handing over one slice of a byte array.
 */
package VelriLin;

public interface ByteChunkWriter {
  // Writes length bytes of bytes, starting at startPos.
  void write(byte[] bytes, int startPos, int length);
}
