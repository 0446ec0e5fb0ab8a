package VelriLin;

class KeyedBlockCipher extends BlockCipherBase {
  private int[] key;

  KeyedBlockCipher(byte[] rawKey, byte[] iv, int stateCode, int paddingCode) {
    super(iv, 8, 8, stateCode, paddingCode);
    if (this.keyMode == 4 || this.keyMode == 3)
      this.key = KeySchedule.expandKey(rawKey);
    else
      this.key = KeySchedule.expandKey(rawKey);

    ready = true;
    configured = true;
  }

  @Override
  protected void process() throws Exception {
    if (this.keyMode == 4 || this.keyMode == 3)
      KeySchedule.decryptBlock(workBlock, this.key);
    else
      KeySchedule.encryptBlock(workBlock, this.key);
  }

}
