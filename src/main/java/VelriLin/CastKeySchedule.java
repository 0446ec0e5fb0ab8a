/*
 * Gives Cast128Cipher static access to CAST-128 key setup and the block transform, extending
 * CAST5Engine to reach its protected subkey arrays and helper methods.
 */
package VelriLin;

import org.bouncycastle.crypto.engines.CAST5Engine;

// CAST-128 (RFC 2144): BouncyCastle's CAST5Engine makes the masking and rotation keys and holds the
// three round functions; the rounds run here.
class CastKeySchedule extends CAST5Engine {
  /**
   * The shared engine is used only for the round functions and the byte conversions; each key gets
   * its own schedule in setupKey.
   */
  private static final CastKeySchedule engine = new CastKeySchedule();

  // Fills the masking and rotation keys; returns the rounds: 12 for keys up to 80 bits, else 16.
  static int setupKey(byte[] rawKey, int[] masking, byte[] rotation) {
    CastKeySchedule schedule = new CastKeySchedule();
    schedule.setKey(rawKey);
    for (int i = 0; i < 16; i++) {
      // The engine holds its subkeys at indices 1 to 16, so index i+1 fills slot i.
      masking[i] = schedule._Km[i + 1];
      rotation[i] = (byte) schedule._Kr[i + 1];
    }
    // Ten bytes is 80 bits: a 10-byte key gives 12 rounds, an 11-byte key 16.
    return rawKey.length <= 10 ? 12 : 16;
  }

  // Encrypts or decrypts block in place.
  static void transform(byte[] block, int[] masking, byte[] rotation, int rounds, boolean decrypt) {
    int left = engine.BytesTo32bits(block, 0);
    int right = engine.BytesTo32bits(block, 4);
    for (int n = 0; n < rounds; n++) {
      // Decryption uses the subkeys from last to first: with 12 rounds, i runs 11, 10, down to 0.
      int i = decrypt ? rounds - 1 - n : n;
      int f;
      // The function is chosen by subkey index, not by round number, so decryption still pairs
      // each subkey with its own F1, F2 or F3.
      if (i % 3 == 0)
        f = engine.F1(right, masking[i], rotation[i]);
      else if (i % 3 == 1)
        f = engine.F2(right, masking[i], rotation[i]);
      else
        f = engine.F3(right, masking[i], rotation[i]);
      int t = right;
      right = left ^ f;
      left = t;
    }
    // The halves are written back swapped, which undoes the swap made by the last round.
    engine.Bits32ToBytes(right, block, 0);
    engine.Bits32ToBytes(left, block, 4);
  }

}
