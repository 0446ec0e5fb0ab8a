/*
 * Expands a key into 64 words, then runs 16 rounds over a block read as four little-endian 16-bit
 * words. decryptBlock undoes encryptBlock by running the same steps in reverse, so the round
 * indices and mashing points of the two must stay mirrored.
 */
package VelriLin;

// RC2 (RFC 2268), with effective key bits = 8 x key length.
class Rc2Engine {
  private static final String PITABLE =
      "d978f9c419ddb5ed28e9fd794aa0d89dc67e37832b76538e624c6488448bfba2179a59f587b34f1361456d8d09817d32bd8f40eb86b77b0bf09521225c6b4e82"
      + "54d66593ce60b21c7356c014a78cf1dc1275ca1f3bbee4d1423dd430a33cb6266fbf0eda4669075727f21d9bbc944303f811c7f690ef3ee706c3d52fc8661e"
      + "d708e8eade8052eef784aa72ac354d6a2a961ad2715a1549744b9fd05e0418a4ecc2e0416e0f51cbcc2491af50a1f47039997c3a8523b8b47afc02365b2555"
      + "97312d5dfa98e38a92ae05df2910676cbac9d300e6cfe19ea82c6316013f58e289a90d38341bab33ffb0bb480c5fb9b1cd2ec5f3db47e5a59c770aa62068fe7fc1ad";
  private static final int[] SHIFTS = { 1, 2, 3, 5 };

  private static int pi(int i) {
    // Reads entry i as the i-th pair of hex digits, so i must be 0 to 255.
    return Integer.parseInt(PITABLE.substring(2 * i, 2 * i + 2), 16);
  }

  // Expands the key into 64 16-bit words.
  static int[] expandKey(byte[] rawKey) {
    // The key must be 1 to 128 bytes; any other length runs outside the 128-entry buffer.
    int t = rawKey.length;
    int[] l = new int[128];
    for (int i = 0; i < t; i++) {
      l[i] = rawKey[i] & 0xFF;
    }
    // Fills the rest of the buffer from the key bytes, each new byte from the byte before it and
    // the one t places back.
    for (int i = t; i < 128; i++) {
      l[i] = pi((l[i - 1] + l[i - t]) & 0xFF);
    }
    // The byte at 128 - t passes through the table once more, then each lower byte is rebuilt from
    // the byte after it and the one t places further on.
    l[128 - t] = pi(l[128 - t]);
    for (int i = 127 - t; i >= 0; i--) {
      l[i] = pi(l[i + 1] ^ l[i + t]);
    }
    int[] key = new int[64];
    for (int i = 0; i < 64; i++) {
      // Pairs bytes little-endian, so bytes 34 then 12 give 0x1234.
      key[i] = l[2 * i] + (l[2 * i + 1] << 8);
    }
    return key;
  }

  static void encryptBlock(byte[] block, int[] key) {
    int[] r = readWords(block);
    int j = 0;
    for (int round = 0; round < 16; round++) {
      for (int i = 0; i < 4; i++) {
        // The mask keeps the sum to 16 bits, since Java ints are wider.
        int x = (r[i] + key[j++] + (r[(i + 3) % 4] & r[(i + 2) % 4]) + (~r[(i + 3) % 4] & r[(i + 1) % 4])) & 0xFFFF;
        // Rotates left by 1, 2, 3 or 5 bits, depending on the word.
        r[i] = ((x << SHIFTS[i]) | (x >>> (16 - SHIFTS[i]))) & 0xFFFF;
      }
      // Round indices 4 and 10 end the fifth and eleventh rounds. After them, each word adds the
      // key word picked by the low six bits of its neighbour.
      if (round == 4 || round == 10) {
        for (int i = 0; i < 4; i++) {
          r[i] = (r[i] + key[r[(i + 3) % 4] & 63]) & 0xFFFF;
        }
      }
    }
    writeWords(r, block);
  }

  static void decryptBlock(byte[] block, int[] key) {
    int[] r = readWords(block);
    int j = 63;
    for (int round = 15; round >= 0; round--) {
      for (int i = 3; i >= 0; i--) {
        // Rotates right by the amount encryption rotated left. Bits pushed above 16 are cleared by
        // the mask after the subtraction.
        int x = (r[i] >>> SHIFTS[i]) | (r[i] << (16 - SHIFTS[i]));
        r[i] = (x - key[j--] - (r[(i + 3) % 4] & r[(i + 2) % 4]) - (~r[(i + 3) % 4] & r[(i + 1) % 4])) & 0xFFFF;
      }
      // Undoing round 11 first reaches the mashing that encryption did after round 10, so that
      // mashing is reversed here, and likewise at 5 for 4.
      if (round == 5 || round == 11) {
        for (int i = 3; i >= 0; i--) {
          // Subtracting and masking works modulo 65536, so negative differences wrap around.
          r[i] = (r[i] - key[r[(i + 3) % 4] & 63]) & 0xFFFF;
        }
      }
    }
    writeWords(r, block);
  }

  private static int[] readWords(byte[] block) {
    int[] r = new int[4];
    for (int i = 0; i < 4; i++) {
      // The block needs at least eight bytes; byte 2i is the low half of word i.
      r[i] = (block[2 * i] & 0xFF) | ((block[2 * i + 1] & 0xFF) << 8);
    }
    return r;
  }

  private static void writeWords(int[] r, byte[] block) {
    for (int i = 0; i < 4; i++) {
      block[2 * i] = (byte) r[i];
      block[2 * i + 1] = (byte) (r[i] >>> 8);
    }
  }

}
