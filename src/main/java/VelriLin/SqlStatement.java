/*
 * Holds one parsed statement; the getters return the package-private select and deleted fields as
 * set, so an unset kind reads as null.
 */
package VelriLin;

/**
 * A parsed statement (see SqlParser.parse): a SELECT or a GETDELETED.
 */
public class SqlStatement
{
  public AliasResolver aliasResolver;
  SelectQuery select;
  DeletedQuery deleted;

  public SelectQuery getSelect()
  {
    return select;
  }

  public DeletedQuery getDeletedQuery()
  {
    return deleted;
  }

  /**
   * The parser reads no UPSERT, so this is always null.
   */
  public Object getUpsert()
  {
    return null;
  }
}
