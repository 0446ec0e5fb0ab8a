/*
 * Decodes column and token values from a TdsInputStream, with one static reader per data type. The
 * At readers jump to an absolute position and put the stream back afterwards. The type readers
 * consume from the current position, and the nullable ones first read a length byte where 0 means
 * null. Type readers report every failure, including errors they raise themselves, as
 * DataTypeException code 20, mostly with the message built by ExceptionText.describe. The helpers
 * at the end read length-prefixed strings and byte arrays and return empty values instead of null
 * for a zero length.
 */
package VelriLin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class TdsValueReader {
  /**
   * Reads valueLength bytes at absolute startPos without moving the stream. mark saves the current
   * position, and the finally reset restores it even when the seek or read throws. A length of
   * zero or less returns null and leaves the stream untouched.
   */
  public static byte[] readBytesAt(TdsInputStream stream, int startPos, int valueLength) throws IOException {
    byte[] bytes = null;
    if (valueLength > 0) {
      stream.mark();
      try {
        stream.seek(startPos);
        bytes = stream.readBytes(valueLength);
      }
      finally {
        stream.reset();
      }
    }

    return bytes;
  }

  /**
   * Uses the same mark/seek/reset pattern as readBytesAt, but doubles valueLength before calling
   * readString, so a length of 5 passes 10. Zero or less gives null.
   */
  public static String readStringAt(TdsInputStream stream, int startPos, int valueLength) throws IOException {
    String value = null;
    if (valueLength > 0) {
      stream.mark();
      try {
        stream.seek(startPos);
        value = stream.readString(valueLength * 2);
      }
      finally {
        stream.reset();
      }
    }

    return value;
  }

  /**
   * Covers the same doubled span as readStringAt. It reads raw bytes and turns them into text
   * through TdsProtocol.decodeText instead of readString.
   */
  public static String readPasswordAt(TdsInputStream stream, int startPos, int valueLength) throws IOException {
    String value = null;
    if (valueLength > 0) {
      stream.mark();
      try {
        stream.seek(startPos);
        byte[] bytes = stream.readBytes(valueLength * 2);

        value = TdsProtocol.decodeText(bytes);
      }
      finally {
        stream.reset();
      }
    }

    return value;
  }


  /**
   * The exception thrown inside the try is caught by its own handler. Callers therefore receive
   * code 20 carrying the described NULLTYPE error, not code 1. The other readers below that only
   * throw behave the same way.
   */
  public static Object readNull(TdsInputStream stream) throws DataTypeException {
    try {
      throw new DataTypeException(1, ErrorMessages.getMessage("NULLTYPE"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readInt1(TdsInputStream stream) throws DataTypeException {
    try {
      int value = stream.readUnsignedByte();
      return value; // TINYINT is unsigned, 0 to 255
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readBit(TdsInputStream stream) throws DataTypeException {
    try {
      // Only the lowest bit counts: 0x01 and 0x03 give true, while 0x02 gives false.
      int value = stream.readUnsignedByte();
      return ((value & 1) > 0);
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readInt2(TdsInputStream stream) throws DataTypeException {
    try {
      // The cast reinterprets the unsigned 16 bits as signed, so 0xFFFF becomes -1 and 0x7FFF
      // stays 32767.
      int value = stream.readUnsignedShort();
      return (short) value;
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readInt4(TdsInputStream stream) throws DataTypeException {
    try {
      return stream.readInt();
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * Reads a fixed four bytes with no length prefix and leaves their meaning to fromSmallDatetime.
   * readDateTime does the same with eight bytes and fromDatetime.
   */
  public static Object readDateTime4(TdsInputStream stream) throws DataTypeException {
    try {
      byte[] value = stream.readBytes(4);
      return DateTimeConverter.fromSmallDatetime(value);
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readFloat4(TdsInputStream stream) throws DataTypeException {
    try {
      return stream.readFloat();
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readMoney(TdsInputStream stream) throws DataTypeException {
    try {
      throw new DataTypeException(20, ErrorMessages.getMessage("MONEYTYPE"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readDateTime(TdsInputStream stream) throws DataTypeException {
    try {
      byte[] value = stream.readBytes(8);
      return DateTimeConverter.fromDatetime(value);
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readFloat8(TdsInputStream stream) throws DataTypeException {
    try {
      return stream.readDouble();
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readMoney4(TdsInputStream stream) throws DataTypeException {
    try {
      throw new DataTypeException(20, ErrorMessages.getMessage("MONEY4"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readInt8(TdsInputStream stream) throws DataTypeException {
    try {
      return stream.readLong();
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * A length byte of 0 means null, and 16 passes the next 16 bytes to fromGuid. Any other length,
   * for example 8, raises the GUIDTYPE error, which the handler rewraps as code 20.
   */
  public static Object readGuid(TdsInputStream stream) throws DataTypeException {
    try {
      int varLength = stream.readUnsignedByte();
      if (varLength == 0) return null;

      if (varLength == 16) {
        return DateTimeConverter.fromGuid(stream.readBytes(varLength));
      }
      else
        throw new DataTypeException(20, ErrorMessages.getMessage(varLength, "GUIDTYPE"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * The length byte picks the width: 1 gives 0..255, 2 a short cast so that 0xFFFF reads as -1,
   * then 4 readInt and 8 readLong. The boxed result type therefore depends on the length, and
   * widths such as 3 fail.
   */
  public static Object readIntN(TdsInputStream stream) throws DataTypeException {
    try {
      int varLength = stream.readUnsignedByte();
      if (varLength == 0) return null;

      if (varLength == 1)  // 1 byte
        return stream.readUnsignedByte();
      else if (varLength == 2) // 2 bytes, signed
        return (short) stream.readUnsignedShort();
      else if (varLength == 4) // 4 bytes
        return stream.readInt();
      else if (varLength == 8) // 8 bytes
        return stream.readLong();
      else
        throw new DataTypeException(1, ErrorMessages.getMessage("INT(" + varLength + ")"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readDecimal(TdsInputStream stream) throws DataTypeException {
    try {
      throw new DataTypeException(20, ErrorMessages.getMessage("DECIMALTYPE and NUMERICTYPE"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

//+----------------------------------------------------------------------------------+
//|Nullable                                                                          |
//+----------------------------------------------------------------------------------+

  public static Object readBitN(TdsInputStream stream) throws DataTypeException {
    // Applies the same low-bit test as readBit, after a length byte that must be 0 (null) or 1.
    try {
      int varLength = stream.readUnsignedByte();
      if (varLength == 0) return null;

      if (varLength == 1) {
        int value = stream.readUnsignedByte();
        return ((value & 1) > 0);
      }
      else
        throw new DataTypeException(1, ErrorMessages.getMessage("BIT(" + varLength + ")"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * Length 5 carries a sign byte and a 4-byte magnitude; length 9 carries a sign byte and an
   * 8-byte magnitude. Any sign value other than 0 counts as positive, and colPrecision appears
   * only in the error message.
   */
  public static Object readDecimalN(TdsInputStream stream, short colPrecision, short colScale) throws DataTypeException {
    try {
      int varLength = stream.readUnsignedByte();
      if (varLength == 0) return null;

      double dbDecVal;

      if (varLength == 5) {
        int iSigned = stream.readUnsignedByte(); //sign: 0 - '-' 1 - '+'
        long lVal = stream.readInt(); // magnitude
        double divider = Math.pow(10.0, colScale);
        // With sign 1, magnitude 12345 and colScale 2, the divider is 100, so the result is
        // 123.45; sign 0 gives -123.45. The result is always a double.
        dbDecVal = lVal / divider;
        if (iSigned == 0) dbDecVal = -dbDecVal;
        return dbDecVal;
      }
      else if (varLength == 9) {
        int iSigned = stream.readUnsignedByte(); //sign: 0 - '-' 1 - '+'
        long lVal = stream.readLong(); // magnitude
        double divider = Math.pow(10.0, colScale);
        dbDecVal = lVal / divider;
        if (iSigned == 0) dbDecVal = -dbDecVal;
        return dbDecVal;
      }
      else
        throw new DataTypeException(1, ErrorMessages.getMessage("DECIMALN(" + colPrecision + ", " + colScale + ")" + "VARLEN: " + varLength));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * The boxed result type follows the length byte, so callers get a float or a double from the
   * same column.
   */
  public static Object readFloatN(TdsInputStream stream) throws DataTypeException {
    try {
      int varLength = stream.readUnsignedByte();
      if (varLength == 0) return null;

      if (varLength == 4)      // float
        return stream.readFloat();
      else if (varLength == 8) // double
        return stream.readDouble();
      else
        throw new DataTypeException(1, ErrorMessages.getMessage("FLTN() VARLEN: " + varLength));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * Unlike the other readers that only throw, this one has no try block. Its MONEYN message
   * therefore reaches the caller directly rather than through ExceptionText.describe.
   */
  public static Object readMoneyN(TdsInputStream stream) throws DataTypeException {
    throw new DataTypeException(20, ErrorMessages.getMessage("MONEYN"));
  }


  /**
   * Nullable form of readDateTime4 and readDateTime: the length byte selects the 4-byte or the
   * 8-byte converter.
   */
  public static Object readDateTimeN(TdsInputStream stream) throws DataTypeException {
    try {
      int varLength = stream.readUnsignedByte();
      if (varLength == 0) return null;

      if (varLength == 4) { // small datetime
        byte[] value = stream.readBytes(4);
        return DateTimeConverter.fromSmallDatetime(value);
      }
      else if (varLength == 8) { // datetime
        byte[] value = stream.readBytes(8);
        return DateTimeConverter.fromDatetime(value);
      }
      else
        throw new DataTypeException(1, ErrorMessages.getMessage("DATETIMN(" + varLength + ")"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * Only a 3-byte payload is accepted, and its bytes go unchanged to fromDate.
   */
  public static Object readDateN(TdsInputStream stream) throws DataTypeException {
    try {
      int varLength = stream.readUnsignedByte();
      if (varLength == 0) return null;

      if (varLength == 3) { //date
        byte[] value = stream.readBytes(3);
        return DateTimeConverter.fromDate(value);
      }
      else
        throw new DataTypeException(1, ErrorMessages.getMessage("DATENTYPE() VARLEN: " + varLength));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * Payloads of 3, 4 or 5 bytes all go to fromTime together with colScale. fromTime receives the
   * raw bytes of whichever width arrived, and any other length fails.
   */
  public static Object readTimeN(TdsInputStream stream, short colScale) throws DataTypeException {
    try {
      int varLength = stream.readUnsignedByte();
      if (varLength == 0) return null;

      if (varLength == 3) { // 3 bytes
        byte[] value = stream.readBytes(3);
        return DateTimeConverter.fromTime(value, colScale);
      }
      else if (varLength == 4) { // 4 bytes
        byte[] value = stream.readBytes(4);
        return DateTimeConverter.fromTime(value, colScale);
      }
      else if (varLength == 5) { // 5 bytes
        byte[] value = stream.readBytes(5);
        return DateTimeConverter.fromTime(value, colScale);
      }
      else
        throw new DataTypeException(1, ErrorMessages.getMessage("TIMENTYPE(" + colScale + ") VARLEN: " + varLength));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * Follows the same scheme as readTimeN, with 6, 7 or 8 bytes passed to fromDatetime2 along with
   * colScale.
   */
  public static Object readDateTime2N(TdsInputStream stream, short colScale) throws DataTypeException {
    try {
      int varLength = stream.readUnsignedByte();
      if (varLength == 0) return null;

      if (varLength == 6) { // 6 bytes
        byte[] value = stream.readBytes(6);
        return DateTimeConverter.fromDatetime2(value, colScale);
      }
      else if (varLength == 7) { // 7 bytes
        byte[] value = stream.readBytes(7);
        return DateTimeConverter.fromDatetime2(value, colScale);
      }
      else if (varLength == 8) { // 8 bytes
        byte[] value = stream.readBytes(8);
        return DateTimeConverter.fromDatetime2(value, colScale);
      }
      else
        throw new DataTypeException(1, ErrorMessages.getMessage("TIMENTYPE(" + colScale + ") VARLEN: " + varLength));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readDateTimeOffsetN(TdsInputStream stream) throws DataTypeException {
    try {
      throw new DataTypeException(1, ErrorMessages.getMessage("DATETIMEOFFSETN"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  // +----------------------------------------------------------------------------------+
  // |Collation                                                                         |
  // +----------------------------------------------------------------------------------+

  public static Object readChar(TdsInputStream stream) throws DataTypeException {
    try {
      throw new DataTypeException(1, ErrorMessages.getMessage("CHAR"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readVarChar(TdsInputStream stream) throws DataTypeException {
    try {
      throw new DataTypeException(1, ErrorMessages.getMessage("VARCHAR"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readBinary(TdsInputStream stream) throws DataTypeException {
    try {
      throw new DataTypeException(1, ErrorMessages.getMessage("BINARY"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readVarBinary(TdsInputStream stream) throws DataTypeException {
    try {
      throw new DataTypeException(1, ErrorMessages.getMessage("VARBINARY"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * Handles two wire layouts. When tdsVersion is at least TDS_VERSION_72 and the declared maximum
   * is 0xFFFF, the value has an 8-byte header followed by chunks, each led by a 4-byte length.
   * Otherwise a 2-byte length comes before the bytes, and 65535 marks null.
   */
  public static Object readBigVarBinary(TdsInputStream stream, long tdsVersion, int maximumByteLength) throws DataTypeException {
    try {
      boolean plpField = (tdsVersion >= TdsProtocol.TDS_VERSION_72) && (maximumByteLength == 0xFFFF);

      if (plpField) { // Partial Length Prefix (PLP)
        // PLP null marker
        byte[] headerPlp = stream.readBytes(8);
        // Only an all-0xFF header means null. The content of any other header is not used, because
        // the chunk loop alone fixes the length.
        if (headerPlp[0] == (byte) 0xFF && headerPlp[1] == (byte) 0xFF && headerPlp[2] == (byte) 0xFF
            && headerPlp[3] == (byte) 0xFF && headerPlp[4] == (byte) 0xFF && headerPlp[5] == (byte) 0xFF
            && headerPlp[6] == (byte) 0xFF && headerPlp[7] == (byte) 0xFF)
          return null;

        // chunks up to the zero-length terminator
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int iLen;

        // Chunk lengths 3, 2 and then 0 yield one 5-byte array. A 0 right after the header yields
        // an empty array, not null.
        while ((iLen = stream.readInt()) != 0)
          bytes.write(stream.readBytes(iLen));
        return bytes.toByteArray();
      }

      int iLen = stream.readUnsignedShort();
      if (iLen == 65535) return null;
      return stream.readBytes(iLen);
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }


  /**
   * A 2-byte length of 65535 means null. Otherwise that many bytes are decoded with the column's
   * CollationInfo.
   */
  public static Object readBigVarChar(TdsInputStream stream, CollationInfo coll) throws DataTypeException {
    try {
      int iLen = stream.readUnsignedShort();
      if (iLen == 65535) return null;

      byte[] bytes = stream.readBytes(iLen);
      return coll.decode(bytes, 0, bytes.length);
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * Uses the same layout as the non-PLP branch of readBigVarBinary.
   */
  public static Object readBigBinary(TdsInputStream stream) throws DataTypeException {
    try {
      int iLen = stream.readUnsignedShort();
      if (iLen == 65535) return null;
      return stream.readBytes(iLen);
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * Identical in layout and decoding to readBigVarChar.
   */
  public static Object readBigChar(TdsInputStream stream, CollationInfo coll) throws DataTypeException {
    try {
      int iLen = stream.readUnsignedShort();
      if (iLen == 65535) return null;

      byte[] bytes = stream.readBytes(iLen);
      return coll.decode(bytes, 0, bytes.length);
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * The 2-byte prefix goes to readString unscaled, whereas readUsVarChar and readBVarChar double
   * their counts. 65535 still means null.
   */
  public static Object readNVarChar(TdsInputStream stream) throws DataTypeException {
    try {
      int iLen = stream.readUnsignedShort();
      if (iLen == 65535) return null;
      return stream.readString(iLen);
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

//+----------------------------------------------------------------------------------+
//|Unicode                                                                           |
//+----------------------------------------------------------------------------------+


  public static Object readNChar(TdsInputStream stream) throws DataTypeException {
    // Identical to readNVarChar.
    try {
      int iLen = stream.readUnsignedShort();
      if (iLen == 65535) return null;
      return stream.readString(iLen);
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readXml(TdsInputStream stream) throws DataTypeException {
    try {
      throw new DataTypeException(1, ErrorMessages.getMessage("XMLTYPE"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readUdt(TdsInputStream stream) throws DataTypeException {
    try {
      throw new DataTypeException(1, ErrorMessages.getMessage("UDTTYPE"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

//+----------------------------------------------------------------------------------+
//| Special Types                                                                    |
//+----------------------------------------------------------------------------------+

  public static Object readText(TdsInputStream stream, CollationInfo coll) throws DataTypeException {
    // Reads a 4-byte length. Masking with all ones leaves the int unchanged, so the test is just
    // iLen == -1, the all-ones null marker. Other lengths decode through the collation, as in
    // readBigVarChar.
    try {
      int iLen = stream.readInt();
      if ((iLen & 0xFFFFFFFF) == 0xFFFFFFFF) return null;
      byte[] bytes = stream.readBytes(iLen);
      return coll.decode(bytes, 0, bytes.length);
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  public static Object readImage(TdsInputStream stream) throws DataTypeException {
    try {
      throw new DataTypeException(1, ErrorMessages.getMessage("IMAGETYPE"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }

  /**
   * Uses the same -1 null test as readText and passes the length to readString unscaled, as
   * readNVarChar does.
   */
  public static Object readNText(TdsInputStream stream) throws DataTypeException {
    try {
      int iLen = stream.readInt();
      if ((iLen & 0xFFFFFFFF) == 0xFFFFFFFF) return null;
      return stream.readString(iLen);
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }


  public static Object readSqlVariant(TdsInputStream stream) throws DataTypeException {
    try {
      throw new DataTypeException(1, ErrorMessages.getMessage("SSVARIANTTYPE"));
    }
    catch (Exception e) {
      String s = ExceptionText.describe(e);
      throw new DataTypeException(20, s);
    }
  }


  /**
   * Reads a one-byte count of 0..255 and doubles it before readString, so a count of 4 passes 8.
   * Zero gives an empty string, not null.
   */
  public static String readBVarChar(TdsInputStream stream) throws IOException {
    short iLen = (short) stream.readUnsignedByte();
    if (iLen > 0)
      return stream.readString(iLen * 2);
    else
      return "";
  }

  // Transaction name: a byte length in bytes (B_VARBYTE), then UTF-16LE text.
  public static String readTransactionName(TdsInputStream stream) throws IOException {
    // Differs from readBVarChar only in passing the count to readString without doubling it.
    short iLen = (short) stream.readUnsignedByte();
    if (iLen > 0)
      return stream.readString(iLen);
    else
      return "";
  }

  /**
   * Reads a one-byte length and then that many raw bytes. Zero returns a new empty array rather
   * than null.
   */
  public static byte[] readShortBytes(TdsInputStream stream) throws IOException {
    short iLen = (short) stream.readUnsignedByte();
    if (iLen > 0) return stream.readBytes(iLen);
    return new byte[0];
  }

  /**
   * Reads a 2-byte count of 0..65535, doubled before readString. Unlike readNVarChar, 65535 is not
   * treated as null, and zero gives an empty string.
   */
  public static String readUsVarChar(TdsInputStream stream) throws IOException {
    int iLen = stream.readUnsignedShort();
    if (iLen > 0)
      return stream.readString(iLen * 2);
    else
      return "";
  }

  /**
   * Reads a 2-byte length and then raw bytes. Unlike readBigBinary there is no 65535 null check,
   * and zero returns an empty array.
   */
  public static byte[] readUsVarByte(TdsInputStream stream) throws IOException {
    int iLen = stream.readUnsignedShort();
    if (iLen > 0) return stream.readBytes(iLen);
    return new byte[0];
  }

}
