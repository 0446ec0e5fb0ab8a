/*
 * Checks that Adler32Checksum matches java.util.zip.Adler32 when the input arrives in two calls,
 * and that getValueBytes returns a known checksum with its most significant byte first.
 */
package VelriLin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.zip.Adler32;

import org.junit.jupiter.api.Test;

class Adler32ChecksumTest {

  @Test
  void bytesFedInPiecesGiveTheJdkValueBigEndian() {
    byte[] data = new byte[10000];
    // Over 10000 bytes the running sums pass the Adler-32 modulus, so both the reduction and the
    // state carried from the 3000-byte call to the 7000-byte call are exercised.
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + 7);
    Adler32 reference = new Adler32();
    reference.update(data);

    Adler32Checksum checksum = new Adler32Checksum();
    checksum.update(data, 0, 3000);
    checksum.update(data, 3000, data.length - 3000);
    assertEquals(reference.getValue(), checksum.getValue());

    Adler32Checksum wiki = new Adler32Checksum();
    wiki.update("Wikipedia".getBytes(StandardCharsets.US_ASCII), 0, 9);
    assertArrayEquals(new byte[] {0x11, (byte) 0xE6, 0x03, (byte) 0x98}, wiki.getValueBytes());
  }
}
