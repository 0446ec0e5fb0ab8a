/*
 * Holds what SqlParser.select reads for one SELECT; SalesforceStatement expands * in fields in
 * place and resolves qualifiers through aliases.
 */
package VelriLin;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A SELECT. aliases maps each table of the query to its alias, or to itself when it has none.
 */
public class SelectQuery
{
  public List<SelectField> fields = new ArrayList<SelectField>();
  public String tableName;
  public Hashtable<String, String> aliases = new Hashtable<String, String>();
  public ArrayList<JoinClause> joins = new ArrayList<JoinClause>();
  public Criteria where;
  public List<OrderItem> groupBy = new ArrayList<OrderItem>();
}
