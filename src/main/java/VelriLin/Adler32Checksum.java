/*
 * Computes an Adler-32 checksum incrementally. update folds each byte, taken unsigned, into two
 * running sums modulo 65521. getValue packs sumB into the high 16 bits and sumA into the low 16,
 * and getValueBytes emits that value big-endian.
 */
package VelriLin;

public class Adler32Checksum implements ChecksumEngine {
  int modulus = 65521;
  int sumA = 1;
  int sumB = 0;

  public void update(byte[] buf, int offset, int length) {
    for (int n = offset; n < offset + length; ++n) {
      sumA = (sumA + (buf[n] & 0xFF)) % modulus;
      sumB = (sumB + sumA) % modulus;
    }
  }

  public long getValue() {
    return ((long) sumB << 16) + sumA;
  }

  public byte[] getValueBytes() {
    long value = getValue();
    byte[] bytes = new byte[4];
    for (int i = 0; i < 4; i++) {
      bytes[i] = (byte) ((value >> (24 - 8 * i)) & 0xFF);
    }
    return bytes;
  }

}
