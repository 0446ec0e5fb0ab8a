/*
 * Drives MimePartOutputStream with header text and a part body, and checks the decoded bytes,
 * where they end up and what the ContentListener is told. A part becomes a file in the given
 * folder, named from its headers, or it goes to the caller's stream, and a dump file can keep the
 * raw input. The bodies are sized so that a 64 KiB piece boundary splits an encoded unit, which
 * tests the decoding state kept between pieces.
 */
package VelriLin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MimePartOutputStreamTest {
  @TempDir
  Path dir;

  // Records what the stream tells it: name, content type and the three flags.
  static class Recorder implements ContentListener {
    List<String> calls = new ArrayList<String>();

    public void onContent(String partName, String contentType, boolean defaultFileName, boolean renamed, boolean duplicated) {
      calls.add(partName + "|" + contentType + "|" + defaultFileName + "|" + renamed + "|" + duplicated);
    }
  }

  private void write(String headers, byte[] body, Recorder listener) throws Exception {
    // No dump file and no caller stream are given, so the part becomes a file in the test folder.
    MimePartOutputStream out = new MimePartOutputStream(dir.toString(), headers, false, "", null, listener);
    out.write(body);
    out.close();
  }

  @Test
  void base64PartToFolderThenDuplicate() throws Exception {
    byte[] data = new byte[60000];
    new Random(1).nextBytes(data);
    // lines of 77 bytes: the 64 KiB piece ends inside a group of four
    byte[] body = Base64.getMimeEncoder(76, "\n".getBytes()).encode(data);
    // The header names and values use mixed case and the filename sits on a folded continuation
    // line, yet the listener must still see a lower-case type and the name order.xml.
    String headers = "Content-Type: Application/XML\r\ncontent-transfer-encoding: BASE64\r\n"
        + "Content-Disposition: attachment;\r\n\tfilename=\"order.xml\"\r\n";
    Recorder listener = new Recorder();
    write(headers, body, listener);
    // The second write finds order.xml already there. The file gets -duplicate-1 before its
    // extension, while the listener gets the plain name with the duplicated flag set.
    write(headers, body, listener);

    assertArrayEquals(data, Files.readAllBytes(dir.resolve("order.xml")));
    assertArrayEquals(data, Files.readAllBytes(dir.resolve("order-duplicate-1.xml")));
    assertEquals(List.of("order.xml|application/xml|false|false|false", "order.xml|application/xml|false|false|true"),
        listener.calls);
  }

  @Test
  void partWithoutNameGetsTimestampAndTypeExtension() throws Exception {
    Recorder listener = new Recorder();
    // With no filename, the name is the current time down to milliseconds plus the lower-cased
    // subtype as the extension. The listener gets an empty name and defaultFileName true.
    write("Content-Type: application/EDIFACT\r\n", "UNA:+.? '".getBytes(), listener);

    String[] names = dir.toFile().list();
    assertEquals(1, names.length);
    assertTrue(names[0].matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d{3}\\.edifact"), names[0]);
    assertEquals("UNA:+.? '", Files.readString(dir.resolve(names[0])));
    assertEquals(List.of("|application/edifact|true|false|false"), listener.calls);
  }

  @Test
  void quotedPrintableToCallerStreamWithLogDump() throws Exception {
    // 3-byte escapes: the 64 KiB piece ends right after an "="
    String raw = "=41".repeat(30000) + "caf=C3=A9 =\r\nsoft, 1+1=3D2\r\nend";
    File dump = dir.resolve("dump.log").toFile();
    ByteArrayOutputStream sink = new ByteArrayOutputStream();
    // Passing true with a path copies the raw input, undecoded, to that file, while the decoded
    // bytes go to sink.
    MimePartOutputStream out = new MimePartOutputStream("", "Content-Transfer-Encoding: quoted-printable", true,
        dump.getPath(), sink, null);
    out.write(raw.getBytes(StandardCharsets.US_ASCII));
    out.close();

    assertEquals("A".repeat(30000) + "café soft, 1+1=2\r\nend", sink.toString(StandardCharsets.UTF_8));
    assertEquals(raw, Files.readString(dump.toPath()));

    // the caller's stream fails when the part is written out on close
    OutputStream broken = new OutputStream() {
      public void write(int b) throws IOException {
        throw new IOException("disk full");
      }
    };
    out = new MimePartOutputStream("", "", false, "", broken, null);
    out.write("abc".getBytes());
    // The write itself did not fail; the caller's IOException comes out of close with its message
    // unchanged.
    assertEquals("disk full", assertThrows(IOException.class, out::close).getMessage());
  }

  @Test
  void nameWithPathIsCleanedAndRefusedPartLeavesNoFile() throws Exception {
    // Directory parts and the characters * | < > ? are stripped, which leaves order.xml and sets
    // the renamed flag. With no Content-Type the type is empty.
    String headers = "Content-Disposition: attachment; filename=\"C:\\in\\..\\or*d|e<r>?.xml\"";
    Recorder listener = new Recorder();
    write(headers, "<a/>".getBytes(), listener);
    assertEquals("<a/>", Files.readString(dir.resolve("order.xml")));
    assertEquals(List.of("order.xml||false|true|false"), listener.calls);

    ContentListener refuse = (name, type, defaultName, renamed, duplicated) -> {
      throw new ConversionException(1, "refused " + name);
    };
    // The listener runs inside the constructor and its exception escapes from there before any
    // file is created, so no duplicate is left behind.
    ConversionException e = assertThrows(ConversionException.class,
        () -> new MimePartOutputStream(dir.toString(), headers, false, "", null, refuse));
    assertEquals("refused order.xml", e.getMessage());
    assertFalse(dir.resolve("order-duplicate-1.xml").toFile().exists());
    assertEquals(1, dir.toFile().list().length);
  }
}
