/*
 * Converts between the raw little-endian bytes of SQL Server date, time and GUID values and JDBC
 * or java.time values. Each from method decodes an array whose length the caller has already
 * chosen, and each to method returns a new array of the fixed length its type uses. All integers
 * pass through littleEndian and toLittleEndian, and datetime2 is built from the time and date
 * helpers, so their byte layouts must stay in step.
 */
package VelriLin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.UUID;

/**
 * SQL Server date, time and GUID byte layouts to Java values and back: datetime and
 * smalldatetime count days from 1900-01-01, date days from 0001-01-01, time units of
 * 10^-scale seconds from midnight; all little-endian.
 */
class DateTimeConverter {
  private static final LocalDate BASE_1900 = LocalDate.of(1900, 1, 1);
  private static final LocalDate BASE_0001 = LocalDate.of(1, 1, 1);

  // datetime: signed days, then 1/300 seconds since midnight
  static Timestamp fromDatetime(byte[] value) {
    // The int cast makes the four-byte day count signed, so days before the base date come out
    // negative.
    long days = (int) littleEndian(value, 0, 4);
    long ticks = littleEndian(value, 4, 4);
    // Ticks are 1/300 s, and (ticks*10+1)/3 turns them into whole milliseconds with rounding
    // before scaling to nanoseconds: 1 tick gives 11/3 = 3 ms, and 2 ticks give 21/3 = 7 ms.
    return Timestamp.valueOf(BASE_1900.plusDays(days).atStartOfDay().plusNanos((ticks * 10 + 1) / 3 * 1000000));
  }

  static byte[] toDatetime(LocalDateTime value) {
    // Nanoseconds of the day times 300/1e9, rounded, so one second (1e9 ns) gives 300 ticks. The
    // day count is truncated to four bytes.
    long ticks = Math.round(value.toLocalTime().toNanoOfDay() * 3 / 1e7);
    return concat(toLittleEndian(ChronoUnit.DAYS.between(BASE_1900, value), 4), toLittleEndian(ticks, 4));
  }

  // smalldatetime: unsigned days, then minutes since midnight
  static Timestamp fromSmallDatetime(byte[] value) {
    // Both two-byte fields read as unsigned, because littleEndian never sign-extends.
    return Timestamp.valueOf(BASE_1900.plusDays(littleEndian(value, 0, 2)).atStartOfDay().plusMinutes(littleEndian(value, 2, 2)));
  }

  static byte[] toSmallDatetime(LocalDateTime value) {
    return concat(toLittleEndian(ChronoUnit.DAYS.between(BASE_1900, value), 2), toLittleEndian(value.getHour() * 60 + value.getMinute(), 2));
  }

  static Date fromDate(byte[] value) {
    return Date.valueOf(BASE_0001.plusDays(littleEndian(value, 0, 3)));
  }

  static byte[] toDate(LocalDate value) {
    return toLittleEndian(ChronoUnit.DAYS.between(BASE_0001, value), 3);
  }

  static LocalTime fromTime(byte[] value, short scale) {
    // The value counts units of 10^-scale s, with its byte length taken from the array itself. At
    // scale 7 a unit is 100 ns, so a stored 10,000,000 is one second.
    return LocalTime.ofNanoOfDay(littleEndian(value, 0, value.length) * (long) Math.pow(10, 9 - scale));
  }

  // 3 bytes up to scale 2, 4 up to scale 4, else 5
  static byte[] toTime(LocalTime value, int scale) {
    // Integer division drops the digits below the scale: at scale 3, 1,234,567 ns becomes 1 unit.
    return toLittleEndian(value.toNanoOfDay() / (long) Math.pow(10, 9 - scale), scale <= 2 ? 3 : scale <= 4 ? 4 : 5);
  }

  // datetime2: the time, then the date
  static Timestamp fromDatetime2(byte[] value, short scale) {
    // The date always takes the last three bytes, so whatever comes before it is the time, at the
    // length its scale gave it.
    int timeLength = value.length - 3;
    LocalDate date = fromDate(Arrays.copyOfRange(value, timeLength, value.length)).toLocalDate();
    return Timestamp.valueOf(LocalDateTime.of(date, fromTime(Arrays.copyOf(value, timeLength), scale)));
  }

  static byte[] toDatetime2(LocalDateTime value, int scale) {
    return concat(toTime(value.toLocalTime(), scale), toDate(value.toLocalDate()));
  }

  // GUID: the first three groups little-endian, the last eight bytes as they are
  static UUID fromGuid(byte[] value) {
    ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
    // Data1 is read as a little-endian int, and Data2 and Data3 as little-endian shorts masked
    // against sign extension, all packed into the high 64 bits. Stored bytes 33 22 11 00 put
    // 0x00112233 at the top.
    long high = ((long) buffer.getInt() << 32) | ((buffer.getShort() & 0xFFFFL) << 16) | (buffer.getShort() & 0xFFFFL);
    // Switching to big-endian reads the last eight bytes in their stored order.
    return new UUID(high, buffer.order(ByteOrder.BIG_ENDIAN).getLong());
  }

  static byte[] toGuid(UUID value) {
    long high = value.getMostSignificantBits();
    // This mirrors fromGuid: the three groups are written little-endian, then the low 64 bits in
    // order.
    return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (high >>> 32)).putShort((short) (high >>> 16))
        .putShort((short) high).order(ByteOrder.BIG_ENDIAN).putLong(value.getLeastSignificantBits()).array();
  }

  private static long littleEndian(byte[] bytes, int offset, int length) {
    long value = 0;
    // The loop walks from the last byte back, so the byte at offset lands lowest. Under eight
    // bytes the result is never negative.
    for (int i = length - 1; i >= 0; i--)
      value = (value << 8) | (bytes[offset + i] & 0xFF);
    return value;
  }

  private static byte[] toLittleEndian(long value, int length) {
    byte[] bytes = new byte[length];
    // The lowest byte is written first, and bits beyond length bytes are dropped.
    for (int i = 0; i < length; i++)
      bytes[i] = (byte) (value >>> (8 * i));
    return bytes;
  }

  private static byte[] concat(byte[] first, byte[] second) {
    byte[] bytes = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, bytes, first.length, second.length);
    return bytes;
  }
}
