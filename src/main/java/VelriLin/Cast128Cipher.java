/*
 * A CAST-128 cipher on 8-byte blocks with 8-byte padding, whose key schedule is built once, in the
 * constructor.
 */
package VelriLin;

class Cast128Cipher extends BlockCipherBase {
  private int[] maskingKeys = new int[16];
  private byte[] rotationKeys = new byte[16];
  private int rounds = 16;

  Cast128Cipher(byte[] rawKey, byte[] initVector, int modeCode, int paddingCode) {
    super(initVector, 8, 8, modeCode, paddingCode);

    this.rounds = CastKeySchedule.setupKey(rawKey, this.maskingKeys, this.rotationKeys);

    ready = true;
    configured = true;
  }

  @Override
  protected void process() throws Exception {
    // Mode codes 3 and 4 make transform run the rounds in reverse order, which decrypts.
    CastKeySchedule.transform(workBlock, this.maskingKeys, this.rotationKeys, this.rounds, this.keyMode == 4 || this.keyMode == 3);
  }

}
