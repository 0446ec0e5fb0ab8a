/*
 * Subclasses DESEngine only to reach its protected generateWorkingKey, which it calls through one
 * shared instance.
 */
package VelriLin;

import org.bouncycastle.crypto.engines.DESEngine;

// DES key schedule: BouncyCastle's DESEngine makes the 32-int working key.
class KeyLoader extends DESEngine {
  private static final KeyLoader engine = new KeyLoader();

  // Fills keys with the schedule of the 8-byte DES key at offset of rawKey, for encrypting or decrypting.
  static void load(byte[] rawKey, int offset, int[] keys, boolean encrypting) {
    byte[] key = new byte[8];
    System.arraycopy(rawKey, offset, key, 0, 8);
    // generateWorkingKey returns 32 ints, so keys must hold at least 32 and rawKey at least offset
    // + 8 bytes, or arraycopy throws.
    System.arraycopy(engine.generateWorkingKey(encrypting, key), 0, keys, 0, 32);
  }

}
