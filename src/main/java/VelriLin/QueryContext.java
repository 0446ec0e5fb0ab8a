/*
 * Bundles a parsed statement, its parameter values and per-table column descriptors for one query
 * build. The constructor takes the main table from the select, or else from the deleted-records
 * query, and uses that table's descriptor list as fieldDescriptions. The lists are stored by
 * reference, and the fields are public and read as they are.
 */
package VelriLin;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * What SfsqlQueryBuilder reads to build one query. A caller runs a query this way:
 * <pre>
 *   SqlStatement statement = SqlParser.parse(sql);           // SfsqlException on a syntax error
 *   // one Vector of FieldDescriptor a table (describeSObject), keyed by lower-case table name
 *   QueryContext context = new QueryContext(statement, bindings, tableDescriptors);
 *   SfsqlQueryBuilder builder = new SfsqlQueryBuilder();     // one builder a query
 *   String fields = builder.getProperty("SFFields", context);
 * </pre>
 * The n-th ? of the SQL is the parameter "@pn" (@p1, @p2, ...): bind it with a ParamBinding of
 * that name. Column descriptors carry ColumnName, SystemDataType, int_dstype, referenceto and
 * relationshipName; the first one of a table also childtables, childtableRelatedFields and
 * RelationshipNames (parallel comma lists).
 */
public class QueryContext
{
  public SqlStatement statement;
  /**
   * Each context gets its own Session with a fresh FunctionRegistry.
   */
  public Session session = new Session();
  public Hashtable<String, List<FieldDescriptor>> tableDescriptors = new Hashtable<String, List<FieldDescriptor>>();
  /**
   * Stays an empty Vector when the main table has no descriptors.
   */
  public List<FieldDescriptor> fieldDescriptions = new Vector<FieldDescriptor>();
  public List<ParamBinding> bindings = new Vector<ParamBinding>();

  public static class Session
  {
    public FunctionRegistry functions = new FunctionRegistry();
  }

  /**
   * The field descriptions are those of the statement's main table.
   */
  public QueryContext(SqlStatement statement, List<ParamBinding> bindings, Hashtable<String, List<FieldDescriptor>> tableDescriptors)
  {
    this.statement = statement;
    this.bindings = bindings;
    this.tableDescriptors = tableDescriptors;
    // A statement with no select is read as a deleted-records query, so one of the two must be
    // present with a non-null table name.
    String table = statement.getSelect() != null ? statement.getSelect().tableName : statement.getDeletedQuery().tableName;
    // Keys are lower case, so the table name is lowered to match however the SQL spelled it.
    if (tableDescriptors.get(table.toLowerCase()) != null)
      fieldDescriptions = tableDescriptors.get(table.toLowerCase());
  }
}
