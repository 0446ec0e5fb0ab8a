/*
 * Record of type 0x30 made of two FieldSerializer parts. write serializes both parts and then the
 * type byte into a scratch writer, and passes the result on in one call. read parses in the same
 * order and returns the position reached as soon as a part is incomplete.
 */
package VelriLin;

class DualFieldRecord extends RecordBase {
  FieldSerializer firstPart = new FieldSerializer();
  FieldSerializer secondPart = new FieldSerializer();

  public DualFieldRecord() {
    this.recordType = 0x30;
  }

  @Override
  public void write(ByteWriter buffer) throws SerializationException {
    ByteWriter writer = new ByteWriter();
    firstPart.write(writer);
    secondPart.write(writer);
    writer.writeByte(this.recordType);
    buffer.write(writer.toByteArray());
  }

  @Override
  protected int read(byte[] bytes, int startPos) {
    int lastPos;

    lastPos = firstPart.read(bytes, startPos);
    if (!firstPart.complete) return lastPos;

    lastPos = secondPart.read(bytes, lastPos);
    if (!secondPart.complete) return lastPos;

    lastPos = readEnd(bytes, lastPos);

    return lastPos;
  }

}
