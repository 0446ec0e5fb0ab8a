/*
 * Writes a DualFieldRecord with ByteWriter and reads it back through read(bytes, offset). That
 * method returns the number of bytes consumed and keeps its state between calls until the end byte
 * sets complete.
 */
package VelriLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RecordTest {

  private static byte[] written() {
    DualFieldRecord record = new DualFieldRecord();
    record.firstPart.value = "first".getBytes();
    record.secondPart.value = "second part".getBytes();
    ByteWriter writer = new ByteWriter();
    record.write(writer);
    return writer.toByteArray();
  }

  @Test
  void recordReadBackInPiecesGivesItsFields() {
    byte[] bytes = written();
    DualFieldRecord read = new DualFieldRecord();
    int from = 0;
    for (int to : new int[] {2, 7, 15}) {
      // Every piece is consumed in full, even one that ends inside a field, and complete stays
      // false until the last byte arrives.
      assertEquals(to - from, read.read(Arrays.copyOfRange(bytes, from, to), 0));
      assertFalse(read.complete);
      from = to;
    }
    read.read(Arrays.copyOfRange(bytes, from, bytes.length), 0);
    assertTrue(read.complete);
    assertEquals("first", new String(read.firstPart.value));
    assertEquals("second part", new String(read.secondPart.value));
  }

  @Test
  void truncatedRecordStaysIncompleteAndWrongEndByteIsAnError() {
    byte[] bytes = written();
    DualFieldRecord truncated = new DualFieldRecord();
    truncated.read(Arrays.copyOf(bytes, bytes.length - 1), 0);
    assertFalse(truncated.complete);

    // The last written byte is the record's end byte; any other value there makes read throw
    // SerializationException instead of finishing.
    bytes[bytes.length - 1] = 0x31;
    assertThrows(SerializationException.class, () -> new DualFieldRecord().read(bytes, 0));
  }

  @Test
  void emptyRecordIsItsEndByteAlone() {
    ByteWriter writer = new ByteWriter();
    new EmptyRecord().write(writer);
    EmptyRecord read = new EmptyRecord();
    // An EmptyRecord writes only its end byte, so reading it consumes exactly 1 byte.
    assertEquals(1, read.read(writer.toByteArray(), 0));
    assertTrue(read.complete);
  }
}
