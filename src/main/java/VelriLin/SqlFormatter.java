/*
 * Turns a parsed literal back into query text: the Str value O'Brien becomes 'O''Brien', reversing
 * the parser's quote doubling, and the Num 42 stays 42.
 */
package VelriLin;

/**
 * Writes literals as they appear in a query.
 */
public class SqlFormatter
{
  /**
   * A string is quoted, its quotes doubled; any other literal is written as it stands.
   */
  public static String format(Literal literal)
  {
    if (literal.type == LiteralType.Str)
      return "'" + literal.value.replace("'", "''") + "'";
    return literal.value;
  }
}
