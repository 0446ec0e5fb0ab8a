/*
 * Built from one SelectQuery: baseTable is copied from its table name once, at construction, while
 * resolve reads the query's joins and fields afresh on each call.
 */
package VelriLin;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the names used in ORDER BY and GROUP BY against the select list, and holds the ORDER BY.
 */
public class AliasResolver
{
  public String baseTable;
  public List<OrderItem> orderBy = new ArrayList<OrderItem>();
  private SelectQuery select;

  public AliasResolver(SelectQuery select)
  {
    this.select = select;
    this.baseTable = select.tableName;
  }

  /**
   * Returns the column an alias of the select list stands for; any other name as it is. Join
   * queries name qualified columns, so only a query without joins looks aliases up.
   */
  public String resolve(String table, String column)
  {
    // With any join present, even a name that equals an alias comes back unchanged; the table
    // argument is never read.
    if (select.joins.size() == 0)
      for (SelectField field : select.fields)
        if (field.kind == FieldKind.Column && column.equalsIgnoreCase(field.alias))
          return field.name;
    return column;
  }
}
