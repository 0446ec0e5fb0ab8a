/*
 * Plugs the RC2 block functions into BlockCipherBase. The key is expanded once in the constructor,
 * then process transforms workBlock in place.
 */
package VelriLin;

class Rc2Cipher extends BlockCipherBase {
  private int[] key;

  Rc2Cipher(byte[] rawKey, byte[] iv, int modeCode, int paddingCode) {
    super(iv, 8, 8, modeCode, paddingCode);
    this.key = Rc2Engine.expandKey(rawKey);

    ready = true;
    configured = true;
  }

  @Override
  protected void process() throws Exception {
    // keyMode 3 and 4 decrypt; every other value encrypts.
    if (this.keyMode == 4 || this.keyMode == 3)
      Rc2Engine.decryptBlock(workBlock, this.key);
    else
      Rc2Engine.encryptBlock(workBlock, this.key);
  }

}
