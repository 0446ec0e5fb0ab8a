/*
 * Splits and normalizes strings for the query builder. split and tokenize break text at any of a
 * set of delimiter characters and drop empty pieces. splitList keeps empty comma entries in place
 * so that parallel lists stay aligned. toBooleanLiteral maps loose yes or no text to a literal
 * "true" or "false".
 */
package VelriLin;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * String helpers of the query builder.
 */
public class StringUtil
{
  public static boolean isEmpty(String value)
  {
    return value == null || value.length() == 0;
  }

  /**
   * Splits at the separator; the parts are trimmed and empty parts dropped.
   */
  public static String[] split(String value, String separator)
  {
    return tokenize(value, true, separator);
  }

  /**
   * Splits at each of the delimiter characters, dropping empty parts, trimming them if asked.
   */
  public static String[] tokenize(String value, boolean trim, String delimiters)
  {
    ArrayList<String> parts = new ArrayList<String>();
    // StringTokenizer treats each character of delimiters as a separator on its own, so
    // split(value, ", ") breaks at commas and at spaces alike, not only at the two-character
    // string.
    StringTokenizer tokens = new StringTokenizer(value, delimiters);
    while (tokens.hasMoreTokens())
    {
      String part = tokens.nextToken();
      if (trim)
        part = part.trim();
      if (part.length() > 0)
        parts.add(part);
    }
    return parts.toArray(new String[0]);
  }

  /**
   * Splits a comma list into trimmed entries. Empty entries are kept in place unless skipEmpty,
   * so parallel lists stay aligned; an empty list gives no entries.
   */
  public static String[] splitList(String value, boolean skipEmpty)
  {
    // A blank value returns early because splitting it would otherwise give one empty entry.
    if (value.trim().length() == 0)
      return new String[0];
    ArrayList<String> parts = new ArrayList<String>();
    // The -1 limit keeps trailing empty entries, so "a,,b," gives a, "", b and "" when skipEmpty
    // is false.
    for (String part : value.split(",", -1))
      if (! skipEmpty || part.trim().length() > 0)
        parts.add(part.trim());
    return parts.toArray(new String[0]);
  }

  /**
   * Returns "true" or "false" for a value such as true, 1, yes, false, 0 or no; other values give
   * the default.
   */
  public static String toBooleanLiteral(String value, boolean defaultValue)
  {
    // Null and blank both become "", which matches none of the words and so falls to the default.
    String v = value == null ? "" : value.trim().toLowerCase();
    if (v.equals("true") || v.equals("1") || v.equals("yes"))
      return "true";
    if (v.equals("false") || v.equals("0") || v.equals("no"))
      return "false";
    return String.valueOf(defaultValue);
  }
}
