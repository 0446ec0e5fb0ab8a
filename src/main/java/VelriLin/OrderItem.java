/*
 * One sort or group column with its direction, ascending unless changed.
 */
package VelriLin;

/**
 * A column of an ORDER BY or GROUP BY clause.
 */
public class OrderItem
{
  public String column;
  public SortDirection direction = SortDirection.Asc;

  public OrderItem(String column)
  {
    this.column = column;
  }
}
