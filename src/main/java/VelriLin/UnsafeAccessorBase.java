/*
 * Abstract operations on byte ranges, one copying into native memory and one hashing; subclasses
 * supply both.
 */
package VelriLin;

abstract class UnsafeAccessorBase {

  // Copies length bytes of bytes, starting at startPos, to native memory at address.
  public abstract void putBytes(long address, byte[] bytes, int startPos, int length);

  public abstract long hashBytes(byte[] bytes, int startPos, int length);

}
