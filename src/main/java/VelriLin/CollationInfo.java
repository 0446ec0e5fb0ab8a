/*
 * An immutable pair of collation value and charset; decode and encode hand the work to
 * TdsInputStream and TdsOutputStream with that charset.
 */
package VelriLin;

import java.nio.charset.Charset;

/**
 * A TDS collation: the five bytes (LCID, flags and version, then sort id) as one value, and the
 * character set its single-byte text is read and written in.
 */
public class CollationInfo {
  private final long value;
  private final Charset charset;

  /**
   * Package-private, so code outside VelriLin obtains instances through CollationFactory.
   */
  CollationInfo(long value, Charset charset) {
    this.value = value;
    this.charset = charset;
  }

  public long toValue() {
    return value;
  }

  public String decode(byte[] bytes, int offset, int length) {
    return TdsInputStream.decode(bytes, offset, length, charset);
  }

  public byte[] encode(String text) {
    return TdsOutputStream.encode(text, charset);
  }
}
