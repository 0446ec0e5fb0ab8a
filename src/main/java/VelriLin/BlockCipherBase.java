/*
 * Runs a block cipher over a whole message in ECB or CBC, adding PKCS#5 padding before encryption
 * and removing it after decryption. A subclass supplies process(), which turns the single
 * workBlock over in place. doFinal copies each block into workBlock, chains it with the previous
 * ciphertext in CBC mode, calls process, and copies the result out.
 */
package VelriLin;

import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

// Chaining and padding around a block cipher; the subclass's process() turns workBlock over in place.
// Mode codes: 1 = ECB encrypt, 2 = CBC encrypt, 3 = ECB decrypt, 4 = CBC decrypt.
// Padding codes: 0 = none, 1 = PKCS#5 (to padSize bytes).
abstract class BlockCipherBase {
  protected boolean ready;
  protected boolean configured;
  protected int keyMode;
  protected byte[] workBlock;
  private byte[] iv;
  private int blockSize;
  private int padSize;
  private int paddingCode;

  BlockCipherBase(byte[] iv, int blockSize, int padSize, int modeCode, int paddingCode) {
    this.iv = iv;
    this.blockSize = blockSize;
    this.padSize = padSize;
    this.keyMode = modeCode;
    this.paddingCode = paddingCode;
    this.workBlock = new byte[blockSize];
  }

  protected abstract void process() throws Exception;

  // Encrypts or decrypts the whole message, as the mode code says, and returns the result.
  public byte[] doFinal(byte[] data) throws Exception {
    boolean decrypt = keyMode == 3 || keyMode == 4;
    boolean cbc = keyMode == 2 || keyMode == 4;
    byte[] in = data;
    if (paddingCode == 1 && !decrypt) {
      // The pad is always 1 to padSize bytes, so input that is already a whole multiple gains a
      // full block: 16 bytes with padSize 8 gain 8 bytes of value 8.
      int pad = padSize - data.length % padSize;
      in = Arrays.copyOf(data, data.length + pad);
      Arrays.fill(in, data.length, in.length, (byte) pad);
    }
    // Without padding, the caller must pass whole blocks; decryption always needs whole blocks.
    if (in.length % blockSize != 0)
      throw new IllegalBlockSizeException("data is not a whole number of " + blockSize + "-byte blocks");

    byte[] out = new byte[in.length];
    // The IV is cloned, so updating the chain block by block never changes the array held in iv.
    byte[] chain = cbc ? iv.clone() : null;
    for (int n = 0; n < in.length; n += blockSize) {
      System.arraycopy(in, n, workBlock, 0, blockSize);
      if (cbc && !decrypt)
        xor(workBlock, chain);
      process();
      if (cbc && decrypt) {
        xor(workBlock, chain);
        // In CBC decryption the next chain value is this block's ciphertext, read from in, because
        // workBlock now holds plaintext.
        System.arraycopy(in, n, chain, 0, blockSize);
      }
      else if (cbc) {
        // In CBC encryption the next chain value is the ciphertext just produced.
        System.arraycopy(workBlock, 0, chain, 0, blockSize);
      }
      System.arraycopy(workBlock, 0, out, n, blockSize);
    }

    if (paddingCode == 1 && decrypt) {
      // The last byte gives the pad length, which must be 1 to padSize; empty output reads as 0
      // and is rejected.
      int pad = out.length == 0 ? 0 : out[out.length - 1] & 0xFF;
      if (pad < 1 || pad > padSize)
        throw new BadPaddingException("bad PKCS#5 padding");
      out = Arrays.copyOf(out, out.length - pad);
    }
    return out;
  }

  private static void xor(byte[] block, byte[] chain) {
    for (int i = 0; i < block.length; i++) {
      block[i] ^= chain[i];
    }
  }

}
