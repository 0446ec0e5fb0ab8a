/*
 * Triple-DES on top of BlockCipherBase. process runs each work block through three key schedules,
 * taking them in reverse order for key modes 3 and 4.
 */
package VelriLin;

class TripleDesCipher extends BlockCipherBase {
  private int[] key1 = new int[32];
  private int[] key2 = new int[32];
  private int[] key3 = new int[32];

  TripleDesCipher(byte[] rawKey, byte[] iv, int modeCode, int paddingCode) {
    super(iv, 8, 8, modeCode, paddingCode);

    boolean decrypt = this.keyMode == 4 || this.keyMode == 3;
    KeyLoader.load(rawKey, 0, this.key1, !decrypt);
    KeyLoader.load(rawKey, 8, this.key2, decrypt);
    // A 24-byte key gives three separate schedules; any other length reuses the first schedule as
    // the third.
    if (rawKey.length == 24) {
      this.key3 = new int[32];
      KeyLoader.load(rawKey, 16, this.key3, !decrypt);
    }
    else {
      this.key3 = this.key1;
    }

    ready = true;
    configured = true;
  }

  @Override
  protected void process() throws Exception {
    if (this.keyMode == 4 || this.keyMode == 3)
      TripleDesCrypt.crypt(workBlock, key3, key2, key1);
    else
      TripleDesCrypt.crypt(workBlock, key1, key2, key3);
  }

}
