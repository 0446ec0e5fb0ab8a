package VelriLin;

class SymmetricCipherMode extends BlockCipherBase {
  private int[] roundKeys = new int[16];
  private byte[] iv = new byte[16];
  private int rounds = 16;

  SymmetricCipherMode(byte[] rawKey, byte[] initVector, int modeCode, int paddingCode) {
    super(initVector, 8, 8, modeCode, paddingCode);

    this.rounds = CastKeySchedule.setupKey(rawKey, this.roundKeys, this.iv);

    ready = true;
    configured = true;
  }

  @Override
  protected void process() throws Exception {
    CastKeySchedule.transform(workBlock, this.roundKeys, this.iv, this.rounds, this.keyMode == 4 || this.keyMode == 3);
  }

}
