/*
 * Holds the parsed parts of a deleted-records query: the table name and its filter criteria.
 */
package VelriLin;

/**
 * GETDELETED FROM table WHERE ...: the records of a table deleted in a date range.
 */
public class DeletedQuery
{
  public String tableName;
  public Criteria where;
}
