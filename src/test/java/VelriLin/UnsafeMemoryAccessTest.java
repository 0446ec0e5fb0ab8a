/*
 * Checks that UnsafeMemoryAccess copies a slice of a byte array into memory allocated with Unsafe,
 * and that hashBytes depends only on the bytes in a range, not on where the range starts.
 */
package VelriLin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import sun.misc.Unsafe;

class UnsafeMemoryAccessTest {

  @Test
  void copiesBytesToNativeMemoryAndHashesRanges() throws Exception {
    Field f = Unsafe.class.getDeclaredField("theUnsafe");
    f.setAccessible(true);
    Unsafe unsafe = (Unsafe) f.get(null);
    byte[] bytes = {1, 2, 3, 4, 5, 1, 2, 3};
    UnsafeMemoryAccess access = new UnsafeMemoryAccess();

    // Only four bytes are allocated, which is exactly the length passed to putBytes. The finally
    // block frees them even if an assertion fails.
    long address = unsafe.allocateMemory(4);
    try {
      access.putBytes(address, bytes, 1, 4);
      for (int i = 0; i < 4; i++) assertEquals(bytes[1 + i], unsafe.getByte(address + i));
    } finally {
      unsafe.freeMemory(address);
    }
    // Offsets 0 and 5 both cover {1, 2, 3}, so their hashes must match. Offset 1 covers {2, 3, 4},
    // so its hash must differ.
    assertEquals(access.hashBytes(bytes, 0, 3), access.hashBytes(bytes, 5, 3));
    assertNotEquals(access.hashBytes(bytes, 0, 3), access.hashBytes(bytes, 1, 3));
  }
}
