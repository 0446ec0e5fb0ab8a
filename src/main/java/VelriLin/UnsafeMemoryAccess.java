/*
 * Memory accessor whose address writes and byte-range hashing delegate directly to BytesUtil.
 */
package VelriLin;

class UnsafeMemoryAccess extends UnsafeAccessorBase {

  @Override
  public void putBytes(long address, byte[] bytes, int startPos, int length) {
    BytesUtil.writeToAddress(address, bytes, startPos, length);
  }

  @Override
  public long hashBytes(byte[] bytes, int startPos, int length) {
    return BytesUtil.hashBytes(bytes, startPos, length);
  }

}
