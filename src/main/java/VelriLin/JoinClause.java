/*
 * Plain holder: type is kept as the text given, and condition is the parsed ON criteria.
 */
package VelriLin;

/**
 * One JOIN of a select: its type (INNER or LEFT), the table joined and its ON condition.
 */
public class JoinClause
{
  public String type;
  public String table;
  public Criteria condition;
}
