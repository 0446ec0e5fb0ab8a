/*
 * Renders the current moment with a pattern in the JVM's default time zone and locale, building a
 * new SimpleDateFormat for each call.
 */
package VelriLin;

import java.text.SimpleDateFormat;
import java.util.Date;

class DateFormatter {
  // The current date and time in the given SimpleDateFormat pattern.
  static String format(String pattern) {
    return new SimpleDateFormat(pattern).format(new Date());
  }
}
