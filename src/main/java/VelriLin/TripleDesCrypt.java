/*
 * Applies three DES passes to one eight-byte block in place through a single shared engine, each
 * pass in whatever direction its working key was built for.
 */
package VelriLin;

import org.bouncycastle.crypto.engines.DESEngine;

// Triple DES on one block: BouncyCastle's DESEngine runs each pass.
class TripleDesCrypt extends DESEngine {
  private static final TripleDesCrypt engine = new TripleDesCrypt();

  // Runs block through the three working keys in turn, in place.
  static void crypt(byte[] block, int[] key1, int[] key2, int[] key3) {
    // Input and output are the same array at offset 0, so each pass reads the result of the one
    // before.
    engine.desFunc(key1, block, 0, block, 0);
    engine.desFunc(key2, block, 0, block, 0);
    engine.desFunc(key3, block, 0, block, 0);
  }

}
