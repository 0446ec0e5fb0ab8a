/*
 * Handles the end of a record: write emits only the recordType byte, and read, with no fields to
 * read here, goes straight to readEnd, whose returned position is where reading of the next piece
 * begins.
 */
package VelriLin;

/**
 * A record: its fields, then the record-type byte that ends it. read may be fed the record in
 * pieces, each call starting where the bytes of the last one ended; complete stays false until
 * the end byte has been read. The defaults here are those of a record with no fields.
 */
class RecordBase {
  protected int recordType = 0;
  protected boolean complete = false;

  public void write(ByteWriter buffer) throws SerializationException {
    buffer.writeByte(this.recordType);
  }

  protected int read(byte[] bytes, int startPos) {
    return readEnd(bytes, startPos);
  }

  // Reads the end byte, if bytes holds it, and returns the position after it.
  protected int readEnd(byte[] bytes, int startPos) {
    // Consuming nothing when complete or out of bytes lets a caller pass the next piece later, and
    // the end byte is never read twice.
    if (complete || startPos >= bytes.length) return startPos;
    // A mismatching byte fails at once with the unchecked SerializationException.
    if ((bytes[startPos] & 0xFF) != this.recordType)
      throw new SerializationException("Unexpected end of record: " + (bytes[startPos] & 0xFF) + " where " + this.recordType + " was expected.");
    complete = true;
    return startPos + 1;
  }
}
