/*
 * Serializes Java values into TDS row data for each SQL Server type, choosing the length prefix
 * and NULL marker that the type's family uses. Fixed-length writers cast the value straight to
 * Number and write its bytes; the nullable writers emit a length byte and then defer to them.
 * Variable and long writers encode text through a collation or UTF-16LE and share writeVarBytes
 * and writeLongBytes. Dates pass through toDateTime and DateTimeConverter, and money through
 * toMoney. The remaining types throw DataTypeException.
 */
package VelriLin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.UUID;

/**
 * Writes values in the layouts TdsValueReader reads: fixed length, a one-byte length (0 for
 * NULL), a two-byte length (0xFFFF for NULL; PLP from TDS 7.2 for a max-length column), or a
 * four-byte length (-1 for NULL). Numbers come as Number, bits as Boolean or Number, dates as
 * java.util.Date, LocalDateTime, LocalDate or LocalTime, text as any Object's toString().
 */
class TdsValueWriter {
  public static void writeUsVarChar(TdsOutputStream stream, String value) {
    String text = (value == null) ? "" : value;
    // The prefix is the character count, not the byte count: UTF-16LE takes two bytes per
    // character, so "ab" writes 02 00 and then four bytes. A null value is written as an empty
    // string.
    stream.writeUnsignedShort(text.length());
    stream.writeBytes(TdsOutputStream.encode(text, Charsets.UNICODE));
  }

  public static void writeBVarChar(TdsOutputStream stream, String value) {
    String text = (value == null) ? "" : value;
    // Same layout as writeUsVarChar, with a one-byte character count.
    stream.writeByte(text.length());
    stream.writeBytes(TdsOutputStream.encode(text, Charsets.UNICODE));
  }

  public static void writeBVarByte(TdsOutputStream stream, byte[] value) {
    byte[] bytes = (value == null) ? new byte[0] : value;
    // A null array is written as an empty one: length 0 and no data.
    stream.writeByte(bytes.length);
    stream.writeBytes(bytes);
  }

//+----------------------------------------------------------------------------------+
//|Fixed length                                                                      |
//+----------------------------------------------------------------------------------+

  public static void writeNull(TdsOutputStream stream, Object value) {
    // NULLTYPE has no data
  }

  public static void writeInt1(TdsOutputStream stream, Object value) {
    // Only the low byte of intValue is written, so 300 goes out as 44.
    stream.writeByte(((Number) value).intValue());
  }

  public static void writeBit(TdsOutputStream stream, Object value) {
    // Boolean true or any nonzero Number writes 1; everything else writes 0.
    stream.writeByte(toBit(value));
  }

  public static void writeInt2(TdsOutputStream stream, Object value) {
    // The value goes out as two little-endian bytes, so -1 becomes FF FF.
    stream.writeUnsignedShort(((Number) value).intValue());
  }

  public static void writeInt4(TdsOutputStream stream, Object value) {
    stream.writeInt(((Number) value).intValue());
  }

  public static void writeInt8(TdsOutputStream stream, Object value) {
    stream.writeLong(((Number) value).longValue());
  }

  public static void writeFloat4(TdsOutputStream stream, Object value) {
    // The IEEE bit pattern goes out little-endian, so 1.0f (0x3F800000) is written 00 00 80 3F.
    stream.writeInt(Float.floatToIntBits(((Number) value).floatValue()));
  }

  public static void writeFloat8(TdsOutputStream stream, Object value) {
    stream.writeLong(Double.doubleToLongBits(((Number) value).doubleValue()));
  }

  public static void writeDateTime4(TdsOutputStream stream, Object value) {
    // toDateTime first turns any accepted date kind into a LocalDateTime; DateTimeConverter
    // supplies the stored bytes.
    stream.writeBytes(DateTimeConverter.toSmallDatetime(toDateTime(value)));
  }

  public static void writeDateTime(TdsOutputStream stream, Object value) {
    stream.writeBytes(DateTimeConverter.toDatetime(toDateTime(value)));
  }

  // money: ten-thousandths as eight bytes, the high four first
  public static void writeMoney(TdsOutputStream stream, Object value) {
    // With 12.34, toMoney gives 123400; the high 32 bits (0) go first and then the low 32 bits,
    // each written little-endian.
    long money = toMoney(value);
    stream.writeInt((int) (money >>> 32));
    stream.writeInt((int) money);
  }

  public static void writeMoney4(TdsOutputStream stream, Object value) {
    // The cast keeps only the low 32 bits of the ten-thousandths, so 1.5 writes 15000.
    stream.writeInt((int) toMoney(value));
  }

//+----------------------------------------------------------------------------------+
//|Nullable, one-byte length                                                         |
//+----------------------------------------------------------------------------------+

  public static void writeGuid(TdsOutputStream stream, Object value) {
    // The value's text must parse as a UUID, since UUID.fromString throws IllegalArgumentException
    // otherwise; toGuid then produces the stored bytes.
    writeBytes(stream, (value == null) ? null : DateTimeConverter.toGuid(UUID.fromString(value.toString())));
  }

  public static void writeDateN(TdsOutputStream stream, Object value) {
    // Only the date part is kept, so a LocalTime value becomes 1900-01-01 through toDateTime.
    writeBytes(stream, (value == null) ? null : DateTimeConverter.toDate(toDateTime(value).toLocalDate()));
  }

  public static void writeTimeN(TdsOutputStream stream, int maxLen, short scale, Object value) {
    // The length byte is the size of the array that toTime builds for the scale, and a LocalDate
    // value gives midnight.
    writeBytes(stream, (value == null) ? null : DateTimeConverter.toTime(toDateTime(value).toLocalTime(), scale));
  }

  public static void writeDateTime2N(TdsOutputStream stream, int maxLen, short scale, Object value) {
    writeBytes(stream, (value == null) ? null : DateTimeConverter.toDatetime2(toDateTime(value), scale));
  }

  public static void writeBitN(TdsOutputStream stream, int maxLen, Object value) {
    // A non-null value writes length 1 and then a single 0 or 1 byte, so Boolean.TRUE gives 01 01.
    writeBytes(stream, (value == null) ? null : new byte[] {(byte) toBit(value)});
  }

  public static void writeIntN(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) {
    if (value == null) {
      stream.writeByte(0);
      return;
    }
    long number = ((Number) value).longValue();
    // The length byte is maxLen and the low maxLen bytes of the long follow, lowest first: 258
    // with maxLen 2 writes 02 02 01.
    stream.writeByte(maxLen);
    for (int i = 0; i < maxLen; i++)
      stream.writeByte((int) (number >>> (8 * i)));
  }

  public static void writeFloatN(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) {
    if (value == null)
      stream.writeByte(0);
    else if (maxLen == 4) {
      stream.writeByte(4);
      writeFloat4(stream, value);
    }
    else {
      stream.writeByte(8);
      writeFloat8(stream, value);
    }
  }

  public static void writeMoneyN(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) {
    if (value == null)
      stream.writeByte(0);
    else if (maxLen == 4) {
      stream.writeByte(4);
      writeMoney4(stream, value);
    }
    else {
      stream.writeByte(8);
      writeMoney(stream, value);
    }
  }

  public static void writeDateTimeN(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) {
    if (value == null)
      stream.writeByte(0);
    else if (maxLen == 4) {
      stream.writeByte(4);
      writeDateTime4(stream, value);
    }
    else {
      stream.writeByte(8);
      writeDateTime(stream, value);
    }
  }

  // decimal: length by precision, a sign byte (1 for +), then the unscaled magnitude little-endian
  public static void writeDecimalN(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) {
    if (value == null) {
      stream.writeByte(0);
      return;
    }
    // Rounds half up to the column scale through the value's text, so 1.235 at scale 2 becomes
    // 1.24, with unscaled value 124.
    BigDecimal number = new BigDecimal(value.toString()).setScale(scale, RoundingMode.HALF_UP);
    // toByteArray is big-endian and may carry a leading zero sign byte, so the loop below reads it
    // from the end.
    byte[] magnitude = number.unscaledValue().abs().toByteArray();
    // Precision picks the total length, including the sign byte: up to 9 digits gives 5 bytes, up
    // to 19 gives 9, up to 28 gives 13, and anything larger gives 17.
    int length = (precision <= 9) ? 5 : (precision <= 19) ? 9 : (precision <= 28) ? 13 : 17;
    stream.writeByte(length);
    // Zero counts as positive and writes 1.
    stream.writeByte(number.signum() < 0 ? 0 : 1);
    for (int i = 1; i < length; i++)
      stream.writeByte(i <= magnitude.length ? magnitude[magnitude.length - i] : 0);
  }

//+----------------------------------------------------------------------------------+
//|Two-byte length, or PLP                                                           |
//+----------------------------------------------------------------------------------+

  public static void writeBigVarBinary(TdsOutputStream stream, long tdsVersion, int maxLen, short precision, short scale, Object value) {
    // The cast needs a byte[] or null; the TDS version decides whether a max-length column goes
    // out as PLP.
    writeVarBytes(stream, tdsVersion, maxLen, (byte[]) value);
  }

  public static void writeBigBinary(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) {
    // Passing version 0 never takes the PLP branch, so fixed binary always uses the two-byte
    // length.
    writeVarBytes(stream, 0, maxLen, (byte[]) value);
  }

  public static void writeBigVarChar(TdsOutputStream stream, long tdsVersion, CollationInfo collation, int maxLen, short precision, short scale, Object value) {
    // The column's collation gives the byte encoding; the bytes then follow the same length rules
    // as binary.
    writeVarBytes(stream, tdsVersion, maxLen, (value == null) ? null : collation.encode(value.toString()));
  }

  public static void writeBigChar(TdsOutputStream stream, CollationInfo collation, int maxLen, short precision, short scale, Object value) {
    writeVarBytes(stream, 0, maxLen, (value == null) ? null : collation.encode(value.toString()));
  }

  public static void writeNVarChar(TdsOutputStream stream, long tdsVersion, int maxLen, short precision, short scale, Object value) {
    // Unicode text is UTF-16LE, so the two-byte length counts bytes: "ab" has length 4.
    writeVarBytes(stream, tdsVersion, maxLen, (value == null) ? null : TdsOutputStream.encode(value.toString(), Charsets.UNICODE));
  }

  public static void writeNChar(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) {
    writeVarBytes(stream, 0, maxLen, (value == null) ? null : TdsOutputStream.encode(value.toString(), Charsets.UNICODE));
  }

//+----------------------------------------------------------------------------------+
//|Four-byte length                                                                  |
//+----------------------------------------------------------------------------------+

  public static void writeText(TdsOutputStream stream, CollationInfo collation, int maxLen, short precision, short scale, Object value) {
    // Legacy text always takes a four-byte length and never uses PLP, whatever the TDS version.
    writeLongBytes(stream, (value == null) ? null : collation.encode(value.toString()));
  }

  public static void writeNText(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) {
    writeLongBytes(stream, (value == null) ? null : TdsOutputStream.encode(value.toString(), Charsets.UNICODE));
  }

  // sql_variant: the value as an NVARCHAR variant (base type, collation, maximum length, text)
  public static void writeSqlVariant(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) throws DataTypeException {
    if (value == null) {
      // NULL is a zero total length here, not the -1 that writeLongBytes uses.
      stream.writeInt(0);
      return;
    }
    byte[] bytes = TdsOutputStream.encode(value.toString(), Charsets.UNICODE);
    // The total counts the two header bytes (base type and property length), the seven property
    // bytes of collation and maximum length, and the text bytes, so "ab" gives 13.
    stream.writeInt(2 + 7 + bytes.length);
    stream.writeByte(TdsProtocol.TYPE_NVARCHAR);
    stream.writeByte(7);
    // The collation comes from one fixed value, not from any column.
    TdsProtocol.writeCollation(stream, 0, CollationFactory.fromValue(0xD0040934L));
    stream.writeUnsignedShort(8000);
    stream.writeBytes(bytes);
  }

//+----------------------------------------------------------------------------------+
//|Types the metadata writer refuses                                                 |
//+----------------------------------------------------------------------------------+

  public static void writeDecimal(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) throws DataTypeException {
    // Each writer in this group throws at once and writes nothing, so the stream is left
    // unchanged.
    throw new DataTypeException(0, ErrorMessages.unsupportedType("DECIMALTYPE"));
  }

  public static void writeDateTimeOffsetN(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) throws DataTypeException {
    throw new DataTypeException(0, ErrorMessages.unsupportedType("DATETIMEOFFSETNTYPE"));
  }

  public static void writeVarChar(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) throws DataTypeException {
    throw new DataTypeException(0, ErrorMessages.unsupportedType("VARCHARTYPE"));
  }

  public static void writeChar(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) throws DataTypeException {
    throw new DataTypeException(0, ErrorMessages.unsupportedType("CHARTYPE"));
  }

  public static void writeVarBinary(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) throws DataTypeException {
    throw new DataTypeException(0, ErrorMessages.unsupportedType("VARBINARYTYPE"));
  }

  public static void writeBinary(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) throws DataTypeException {
    throw new DataTypeException(0, ErrorMessages.unsupportedType("BINARYTYPE"));
  }

  public static void writeImage(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) throws DataTypeException {
    throw new DataTypeException(0, ErrorMessages.unsupportedType("IMAGETYPE"));
  }

  public static void writeXml(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) throws DataTypeException {
    throw new DataTypeException(0, ErrorMessages.unsupportedType("XMLTYPE"));
  }

  public static void writeUdt(TdsOutputStream stream, int maxLen, short precision, short scale, Object value) throws DataTypeException {
    throw new DataTypeException(0, ErrorMessages.unsupportedType("UDTTYPE"));
  }

//+----------------------------------------------------------------------------------+
//|Helpers                                                                           |
//+----------------------------------------------------------------------------------+

  // One-byte length (0 for NULL), then the bytes.
  private static void writeBytes(TdsOutputStream stream, byte[] bytes) {
    stream.writeByte((bytes == null) ? 0 : bytes.length);
    if (bytes != null) stream.writeBytes(bytes);
  }

  // Two-byte length (0xFFFF for NULL); from TDS 7.2 a max-length column is PLP: the total
  // length (all ones for NULL), one chunk with its length, and a zero terminator.
  private static void writeVarBytes(TdsOutputStream stream, long tdsVersion, int maxLen, byte[] bytes) {
    if (tdsVersion >= TdsProtocol.TDS_VERSION_72 && maxLen == 0xFFFF) {
      // For "ab" in an NVARCHAR(max) column at 7.2, the output is an eight-byte total of 4, a
      // four-byte chunk length of 4, the data, and four zero bytes.
      stream.writeLong((bytes == null) ? -1L : bytes.length);
      if (bytes == null) return;
      // An empty value skips the chunk and writes only the total 0 and the terminator.
      if (bytes.length > 0) {
        stream.writeInt(bytes.length);
        stream.writeBytes(bytes);
      }
      stream.writeInt(0);
    }
    else if (bytes == null)
      stream.writeUnsignedShort(0xFFFF);
    else {
      stream.writeUnsignedShort(bytes.length);
      stream.writeBytes(bytes);
    }
  }

  // Four-byte length (-1 for NULL), then the bytes.
  private static void writeLongBytes(TdsOutputStream stream, byte[] bytes) {
    stream.writeInt((bytes == null) ? -1 : bytes.length);
    if (bytes != null) stream.writeBytes(bytes);
  }

  private static int toBit(Object value) {
    // A Boolean is used as it is; anything else is cast to Number, so a String throws
    // ClassCastException, while 2 or -1 count as 1.
    boolean bit = (value instanceof Boolean) ? (Boolean) value : ((Number) value).intValue() != 0;
    return bit ? 1 : 0;
  }

  private static long toMoney(Object value) {
    // Parses the value's text, so 1.23456 moves to 12345.6 and rounds half up to 12346; longValue
    // keeps only the low 64 bits of a larger result.
    return new BigDecimal(value.toString()).movePointRight(4).setScale(0, RoundingMode.HALF_UP).longValue();
  }

  private static LocalDateTime toDateTime(Object value) {
    // A LocalDate gives midnight, a LocalTime is placed on 1900-01-01, and a Timestamp keeps its
    // nanoseconds.
    if (value instanceof LocalDateTime) return (LocalDateTime) value;
    if (value instanceof LocalDate) return ((LocalDate) value).atStartOfDay();
    if (value instanceof LocalTime) return ((LocalTime) value).atDate(LocalDate.of(1900, 1, 1));
    if (value instanceof Timestamp) return ((Timestamp) value).toLocalDateTime();
    // Any other java.util.Date passes through its millisecond time, and a value of any other type
    // throws ClassCastException.
    return new Timestamp(((java.util.Date) value).getTime()).toLocalDateTime();
  }
}
