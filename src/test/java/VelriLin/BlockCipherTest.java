/*
 * Encrypts one message with TripleDesCipher, Cast128Cipher and Rc2Cipher, compares each result
 * with the JDK or Bouncy Castle cipher in the matching mode, and then decrypts it back. An
 * instance built with 2 must produce the reference ciphertext, and one built with 4 (or 3 for
 * Rc2Cipher) must recover the plaintext. A last argument of 1 pairs with the CBC/PKCS5Padding
 * references, and 0 with a null IV pairs with ECB/NoPadding.
 */
package VelriLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class BlockCipherTest {
  static final byte[] IV = "8bytesIV".getBytes();
  /**
   * The message is 55 bytes, so padding must add one byte to reach 56, and unpadded RC2 must
   * refuse it.
   */
  static final byte[] DATA = "A message of some length, not a whole number of blocks.".getBytes();

  static byte[] key(int n) {
    byte[] k = new byte[n];
    for (int i = 0; i < n; i++)
      k[i] = (byte) (i * 37 + 11);
    return k;
  }

  @Test
  void tripleDesMatchesJdk() throws Exception {
    for (int n : new int[] { 24, 16 }) {
      byte[] k = key(n);
      // A 16-byte key is two-key triple DES, but the JDK wants 24 bytes, so the key's first 8
      // bytes are copied over the zero fill as the third key.
      byte[] jdkKey = n == 24 ? k : Arrays.copyOf(k, 24);
      if (n == 16)
        System.arraycopy(k, 0, jdkKey, 16, 8);
      Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding");
      jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(jdkKey, "DESede"), new IvParameterSpec(IV));
      byte[] enc = new TripleDesCipher(k, IV, 2, 1).doFinal(DATA);
      assertArrayEquals(jdk.doFinal(DATA), enc);
      assertArrayEquals(DATA, new TripleDesCipher(k, IV, 4, 1).doFinal(enc));
    }
  }

  @Test
  void castMatchesBouncyCastle() throws Exception {
    // A 10-byte key is shorter than the 16-byte maximum, so the short-key path is compared as
    // well.
    for (int n : new int[] { 16, 10 }) {
      byte[] k = key(n);
      Cipher bc = Cipher.getInstance("CAST5/CBC/PKCS5Padding", new BouncyCastleProvider());
      bc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "CAST5"), new IvParameterSpec(IV));
      byte[] enc = new Cast128Cipher(k, IV, 2, 1).doFinal(DATA);
      assertArrayEquals(bc.doFinal(DATA), enc);
      assertArrayEquals(DATA, new Cast128Cipher(k, IV, 4, 1).doFinal(enc));
    }
  }

  @Test
  void rc2MatchesJdk() throws Exception {
    byte[] k = key(13);
    // 48 bytes is exactly six 8-byte blocks, so no padding is needed.
    byte[] data = Arrays.copyOf(DATA, 48);
    Cipher jdk = Cipher.getInstance("RC2/ECB/NoPadding");
    // The effective key size is set to all 104 bits of the 13-byte key.
    jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "RC2"), new RC2ParameterSpec(8 * k.length));
    byte[] enc = new Rc2Cipher(k, null, 1, 0).doFinal(data);
    assertArrayEquals(jdk.doFinal(data), enc);
    assertArrayEquals(data, new Rc2Cipher(k, null, 3, 0).doFinal(enc));
    assertThrows(IllegalBlockSizeException.class, () -> new Rc2Cipher(k, null, 1, 0).doFinal(DATA));
  }
}
