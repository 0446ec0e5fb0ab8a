/*
 * Parses a query's date text into an OffsetDateTime through one shared formatter, then renders it
 * with patterns the caller gives.
 */
package VelriLin;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

/**
 * A date and time read from a query value: yyyy-MM-dd, optionally followed by a time (after T or a
 * space, seconds and fraction optional) and an offset (Z or +hh:mm). Without an offset it is UTC.
 */
public class DateValue
{
  /**
   * Defaulting the hour and the offset to zero lets a bare date parse as midnight at offset zero.
   */
  private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
      .append(DateTimeFormatter.ISO_LOCAL_DATE)
      .optionalStart().appendLiteral('T').append(DateTimeFormatter.ISO_LOCAL_TIME).optionalEnd()
      .optionalStart().appendOffsetId().optionalEnd()
      .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
      .parseDefaulting(ChronoField.OFFSET_SECONDS, 0)
      .toFormatter();

  private OffsetDateTime value;

  private DateValue(OffsetDateTime value)
  {
    this.value = value;
  }

  public static DateValue parse(String text)
  {
    // Trimming and then turning the first space into T lets a space-separated date and time parse;
    // any other space makes parse throw DateTimeParseException.
    return new DateValue(OffsetDateTime.parse(text.trim().replaceFirst(" ", "T"), PARSER));
  }

  /**
   * Formats with a DateTimeFormatter pattern in which zzz gives the offset as +hh:mm.
   */
  public String format(String pattern)
  {
    // Pattern xxx prints +00:00 even at zero offset, where X would print Z.
    return value.format(DateTimeFormatter.ofPattern(pattern.replace("zzz", "xxx")));
  }
}
