/*
 * Low-level byte helpers: copying array bytes into native memory through sun.misc.Unsafe, a 64-bit
 * FNV-1a hash, and a blank-string test.
 */
package VelriLin;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

class BytesUtil {
  private static Unsafe unsafe = null;

  /**
   * Unsafe is fetched once, by reflection, from its private theUnsafe field and then cached; a
   * failure becomes an IllegalStateException carrying only the message.
   */
  private static Unsafe getUnsafe() {
    if (unsafe == null) {
      try {
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        unsafe = (Unsafe) f.get(null);
      } catch (Exception ex) {
        throw new IllegalStateException(ex.getMessage());
      }
    }
    return unsafe;
  }

  // Copies length bytes of bytes, starting at startPos, to native memory at address.
  static void writeToAddress(long address, byte[] bytes, int startPos, int length) {
    // The source offset is the array base offset plus startPos, so copying starts at
    // bytes[startPos].
    getUnsafe().copyMemory(bytes, Unsafe.ARRAY_BYTE_BASE_OFFSET + startPos, null, address, length);
  }

  // FNV-1a over length bytes of bytes, starting at startPos.
  static long hashBytes(byte[] bytes, int startPos, int length) {
    long hash = 0xcbf29ce484222325L;
    for (int i = startPos; i < startPos + length; i++) {
      // Each byte is taken unsigned before mixing, so 0xFF adds 255, not -1.
      hash ^= bytes[i] & 0xFF;
      hash *= 0x100000001b3L;
    }
    return hash;
  }

  // True when value is null, empty or only white space.
  static boolean isBlank(String value) {
    return value == null || value.trim().length() == 0;
  }
}
