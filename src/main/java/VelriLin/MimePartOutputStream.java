/*
 * Captures the body of one MIME part as it is written. Bytes gather in a 64 KB buffer, and each
 * flush can copy them raw to a dump file. It then writes them to a single sink, decoded from
 * base64 or quoted-printable when the transfer encoding asks for it. The constructor parses the
 * headers, picks the sink (caller stream, uniquely named file, or memory) and notifies a
 * ContentListener. close must run to push out the last buffer and to capture in-memory output in
 * content.
 */
package VelriLin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class MimePartOutputStream extends OutputStream {
  /**
   * Receives an undecoded copy of every flushed buffer when a dump file name is given; otherwise
   * it stays null.
   */
  private FileOutputStream fileStream = null;
  private OutputStream sink = null; // file or byte array output
  private int bufferCount = 0; // buffer occupancy
  /**
   * Writes land here first. The buffer is drained only when full, on flush or on close, so each
   * decoder call sees at most 65536 bytes.
   */
  private byte[] buffer = new byte[64 * 1024];

  private String contentType = "";
  private String filePath = "";
  private String partName = "";

  /**
   * At most one decoder is set. Base64 takes precedence, and quoted-printable is used only when
   * decodeQuotedPrintable is true.
   */
  private Base64Decoder base64Decoder = null;
  private QuotedPrintableDecoder quotedPrintableDecoder = null;

  /**
   * Set only by close, and only when the sink is in memory; otherwise it stays empty.
   */
  private byte[] content = new byte[0];

  public MimePartOutputStream(String outputStreamDir, String headerString, boolean decodeQuotedPrintable,
                              String logDumpFilename, OutputStream streamOut, StreamListener callback) {
    Vector<String[]> headers = new Vector<String[]>();
    MimeParser.parseHeaders(headers, headerString);

    String encoding = MimeHeaders.getHeader(headers, "Content-Transfer-Encoding").toLowerCase();
    if (encoding.equals("base64")) {
      this.base64Decoder = new Base64Decoder();
    } else if (decodeQuotedPrintable && encoding.equals("quoted-printable")) {
      this.quotedPrintableDecoder = new QuotedPrintableDecoder();
    }

    contentType = MimeHeaders.getHeader(headers, "Content-Type").toLowerCase();

    // These flags go to the listener. They record a missing filename, a name altered by
    // sanitizing, and a name that needed a -duplicate- suffix.
    boolean defaultFileName = false;
    boolean renameNeeded = false;
    boolean duplicated = false;

    String filename = MimeHeaders.getHeader(headers, "Content-Disposition");
    filename = extractFilename(filename);

    defaultFileName = BytesUtil.isBlank(filename);
    String origName = filename;
    filename = sanitizeFilename(filename);
    if (!defaultFileName)
      renameNeeded = !origName.equals(filename);

    if (outputStreamDir.length() > 0) {
      File f = new File(outputStreamDir);
      f.mkdirs();
    }

    int iExtDotPos = 0;
    String newFilename;
    String fileExt = "";
    // Sets the default extension from the content type, tested in this order. For example,
    // application/edi-x12 gives .x12 and text/plain gives .edi. A file name given in the headers
    // overrides it below.
    if (this.contentType.indexOf("x12") > -1)
      fileExt = ".x12";
    else if (this.contentType.indexOf("edifact") > -1)
      fileExt = ".edifact";
    else if (this.contentType.indexOf("xml") > -1)
      fileExt = ".xml";
    else
      fileExt = ".edi";

    if (filename == null || filename.equals("")) {
      // no file name given: use a timestamp
      newFilename = FileNamer.resolve(outputStreamDir, DateFormatter.format("yyyy-MM-dd-HH-mm-ss-SSS"));
    }
    else if ((iExtDotPos = filename.indexOf(".")) != -1) {
      newFilename = FileNamer.resolve(outputStreamDir, filename.substring(0, iExtDotPos));
      fileExt = filename.substring(iExtDotPos);
    }
    else {
      newFilename = FileNamer.resolve(outputStreamDir, filename);
      fileExt = "";
    }

    partName = filename;

    // Certificate-exchange parts always go to memory. Clearing the stream, directory and callback
    // forces the ByteArrayOutputStream sink and skips the listener.
    if (this.contentType.toLowerCase().indexOf("application/ediint-cert-exchange+xml") > -1) {
      partName = "";
      outputStreamDir = "";
      callback = null;
      streamOut = null;
    }

    if (streamOut != null) {
      this.sink = streamOut;
    }
    else if (!outputStreamDir.equals("")) {
      try {
        this.filePath = createUniqueFile(newFilename, fileExt);
        this.sink = new FileOutputStream(this.filePath);
        // True when a suffix was needed, for example a.edi already existed and a-duplicate-1.edi
        // was created instead.
        duplicated = !this.filePath.equals(newFilename + fileExt);

      } catch (Exception e) {
        throw new ConversionException(304,
                ConversionException.describe(e));
      }
    }
    else
      this.sink = new ByteArrayOutputStream();

    // This block covers only the dump file and the listener. If either throws ConversionException,
    // the sink and dump are closed and the created file is deleted before rethrowing. Close and
    // delete errors are ignored so the original exception is the one that propagates.
    try {
      if (logDumpFilename.length() > 0)
        try {
          this.fileStream = new FileOutputStream(logDumpFilename, false);
        } catch (Exception e) {
          throw new ConversionException(304,
                  ConversionException.describe(e));
        }

      if (callback != null)
        if (callback instanceof ContentListener) {
          ContentListener textCallback = (ContentListener) callback;
          textCallback.onContent(this.partName, this.contentType, defaultFileName, renameNeeded, duplicated);
        }

    } catch (ConversionException ce) {
      try {
        this.sink.close();
      } catch (IOException ex) {
      }

      try {
        if (fileStream != null) {
          fileStream.close();
        }
      } catch (IOException ex) {
      }

      try {
        if (!BytesUtil.isBlank(filePath)) {
          File file = new File(filePath);
          if (file.exists()) {
            file.delete();
          }
        }
      } catch (Exception ex) {
      }

      throw ce;
    }
  }


  /// OutputStream implementation =============================
  @Override
  public void write(int value) throws IOException {
    if (this.bufferCount >= this.buffer.length)
      this.flushBuffer();
    this.buffer[this.bufferCount++] = (byte) value;
  }

  @Override
  public void write(byte[] memoryBuffer) throws IOException {
    this.write(memoryBuffer, 0, memoryBuffer.length);
  }

  /**
   * Copies in pieces no larger than the free buffer space. With 65000 bytes buffered and length
   * 2000, 536 bytes fill the buffer, the next pass flushes it, and the remaining 1464 follow.
   */
  @Override
  public void write(byte[] memoryBuffer, int offset, int length) throws IOException {
    for (int startPos = 0; startPos < length;) {
      if (this.bufferCount >= this.buffer.length)
        this.flushBuffer();
      int bytes = Math.min((this.buffer.length - this.bufferCount), length - startPos);
      System.arraycopy(memoryBuffer, offset, this.buffer, this.bufferCount, bytes);
      this.bufferCount += bytes;
      startPos += bytes;
      offset += bytes;
    }
  }

  /**
   * The dump gets the bytes exactly as written; the sink gets the decoded form, with each buffer
   * decoded in its own call. bufferCount is reset only after both writes succeed.
   */
  private void flushBuffer() throws IOException {
    if (this.fileStream != null)
      this.fileStream.write(this.buffer, 0, this.bufferCount);

    if (this.base64Decoder != null)
      this.sink.write(this.base64Decoder.decode(this.buffer, 0, this.bufferCount));
    else if (this.quotedPrintableDecoder != null)
      this.sink.write(this.quotedPrintableDecoder.decode(this.buffer, 0, this.bufferCount));
    else
      this.sink.write(this.buffer, 0, this.bufferCount);

    this.bufferCount = 0;
  }

  @Override
  public void flush() throws IOException {
    this.flushBuffer();
    if (this.fileStream != null)
      this.fileStream.flush();
    this.sink.flush();
  }

  @Override
  public void close() throws IOException {
    // The finally block captures in-memory bytes and closes both streams even when the last flush
    // throws. content is taken before the sink closes.
    try {
      this.flush();
    } finally {
      if (this.sink instanceof ByteArrayOutputStream)
        this.content = ((ByteArrayOutputStream) this.sink).toByteArray();

      if (this.fileStream != null)
        this.fileStream.close();
      this.sink.close();
    }
  }

  /**
   * Drops everything up to the first semicolon, so attachment; filename=a.edi leaves
   * filename=a.edi. It then reads the filename parameter from the unquoted rest. A semicolon at
   * position 0 is not stripped.
   */
  private String extractFilename(String filename) {
    int pos;
    if ((pos = filename.indexOf(";")) > 0) {
      filename = filename.substring(pos + 1);
    }
    filename = HeaderUtil.getParameter(HeaderUtil.unquote(filename), "filename");
    return filename;
  }

  /**
   * Tries base plus extension first, then base-duplicate-1 up to base-duplicate-1000.
   * createNewFile succeeds only for a file that did not already exist, so the first name it
   * creates is the one used.
   */
  private String createUniqueFile(String basePath, String fileNameExt) throws IOException {
    String filePath = basePath + fileNameExt;
    File uniqueFile = new File(filePath);

    boolean exists = uniqueFile.exists();
    if (!exists && uniqueFile.createNewFile()) {
      return filePath;
    }

    int iter = 1;
    while (iter <= 1000) {
      filePath = basePath + "-duplicate-" + iter + fileNameExt;
      uniqueFile = new File(filePath);

      exists = uniqueFile.exists();
      if (!exists && uniqueFile.createNewFile()) {
        break;
      }

      iter++;
    }

    return filePath;
  }

  /**
   * Keeps only the text after the last slash or backslash, then removes ? < > : * | and double
   * quotes. For example, C:\dir\a:b.edi becomes ab.edi.
   */
  private String sanitizeFilename(String filename) {
    StringEditor se = new StringEditor();
    se.set(filename);
    int backslashPos = se.lastIndexOf('\\');
    int slashPos = se.lastIndexOf('/');
    int pos = backslashPos > slashPos ? backslashPos : slashPos;
    if (pos >= 0) se.deleteBefore(pos + 1);
    se.replace("?", "");
    se.replace("<", "");
    se.replace(">", "");
    se.replace(":", "");
    se.replace("*", "");
    se.replace("|", "");
    se.replace("\"", "");
    return se.result();
  }

}
