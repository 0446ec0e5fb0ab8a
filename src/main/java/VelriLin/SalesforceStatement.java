/*
 * Acts as the invocation handler of a Statement or PreparedStatement proxy. Parameter setters fill
 * a map ordered by index, which execute turns into "@pN" bindings. execute parses the SQL,
 * describes every table into a per-run map keyed by lower-case name, and asks SfsqlQueryBuilder
 * for each SOQL part by key through a QueryContext. columns then fixes each result column's lookup
 * key and JDBC type, joinedRows and flatten turn the XML records into value maps, add builds the
 * rows, and rowSet loads them into a CachedRowSet. The last result set is held until the next
 * execute or getMoreResults.
 */
package VelriLin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import javax.sql.RowSetMetaData;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A Statement, or a PreparedStatement with ? parameters, of a SalesforceConnection (through a
 * proxy). It runs SELECT and GETDELETED: SqlParser reads the SQL, describeSObject describes each
 * table, SfsqlQueryBuilder gives the SOQL (or the getDeleted range), and the records come back as a
 * CachedRowSet with the select list's names and JDBC types from the descriptors. The records of a
 * join are flattened into joined rows; an inner join drops the rows without a match, as the
 * builder's P2CInnerJoin and C2PInnerJoin say.
 */
public class SalesforceStatement implements InvocationHandler {
  /**
   * Intercepted only when the statement was prepared with SQL; setNull stores null whatever SQL
   * type it is given.
   */
  private static final List<String> SETTERS = Arrays.asList("setString", "setInt", "setLong", "setDouble", "setBoolean", "setNull", "setObject");
  private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

  private SalesforceConnection connection;
  private Connection owner;
  private String sql;
  /**
   * A TreeMap keeps parameters in index order; values persist across executions until
   * clearParameters.
   */
  private Map<Integer, Object> parameters = new TreeMap<Integer, Object>();
  private ResultSet resultSet = null;
  private boolean closed = false;

  /** One column of a result: its name, where its value is found in a flattened record, and its type. */
  private static class Column {
    /**
     * key is the lower-case name the value has in a flattened record ("account.name", or "expr0"
     * for an aggregate); constant is the text of a constant item.
     */
    String name, key, constant;
    int type = Types.VARCHAR;
    boolean ofParent;   // a column of a table joined child-to-parent
  }

  private SalesforceStatement(SalesforceConnection connection, Connection owner, String sql) {
    this.connection = connection;
    this.owner = owner;
    this.sql = sql;
  }

  /** A Statement, or a PreparedStatement when sql is given. */
  static Statement create(SalesforceConnection connection, Connection owner, String sql) {
    // The proxy implements only one interface, PreparedStatement when SQL is given and Statement
    // otherwise.
    return (Statement) Proxy.newProxyInstance(SalesforceStatement.class.getClassLoader(),
        new Class<?>[] { sql == null ? Statement.class : PreparedStatement.class }, new SalesforceStatement(connection, owner, sql));
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    if (closed && !name.equals("close") && !name.equals("isClosed"))
      throw new DriverException("The statement is closed.");
    if (sql != null && SETTERS.contains(name)) {
      // args[0] is the 1-based parameter index and the value is stored unconverted; setting an
      // index again replaces it.
      parameters.put((Integer) args[0], name.equals("setNull") ? null : args[1]);
      return null;
    }
    switch (name) {
      // With no argument the prepared SQL runs; with one, that text runs instead, and the stored
      // parameters are still bound to it.
      case "executeQuery": return resultSet = execute(args == null ? sql : (String) args[0]);
      // Every statement produces a result set, so execute always answers true.
      case "execute": resultSet = execute(args == null ? sql : (String) args[0]); return true;
      case "getResultSet": return resultSet;
      case "getUpdateCount": return -1;
      // There is only ever one result, so the next one is always absent.
      case "getMoreResults": resultSet = null; return false;
      case "clearParameters": parameters.clear(); return null;
      case "getConnection": return owner;
      case "close": closed = true; return null;
      case "isClosed": return closed;
      case "getWarnings": case "clearWarnings": return null;
      case "equals": return proxy == args[0];
      case "hashCode": return System.identityHashCode(proxy);
      case "toString": return sql == null ? "Salesforce statement" : sql;
      default: throw new SQLFeatureNotSupportedException(name + " is not supported.");
    }
  }

  private ResultSet execute(String sql) throws SQLException {
    try {
      SqlStatement statement = SqlParser.parse(sql);
      Vector<ParamBinding> bindings = new Vector<ParamBinding>();
      for (Map.Entry<Integer, Object> p : parameters.entrySet())
        bindings.add(new ParamBinding("@p" + p.getKey(), p.getValue()));
      Hashtable<String, List<FieldDescriptor>> tables = new Hashtable<String, List<FieldDescriptor>>();
      // Config.instance is shared, so it is pointed at this connection's settings just before the
      // builder reads it.
      Config.instance.use(connection.settings);   // the builder reads PseudoColumns
      SfsqlQueryBuilder builder = new SfsqlQueryBuilder();
      if (statement.getDeletedQuery() != null) {
        QueryContext context = new QueryContext(statement, bindings, tables);
        List<Object[]> rows = new ArrayList<Object[]>();
        // Only the date range comes from the builder; deletedDate is converted as a timestamp, so
        // it needs an offset.
        for (Element deleted : connection.getDeleted(statement.getDeletedQuery().tableName,
            builder.getProperty(SfsqlQueryBuilder.GET_DELETED_START_KEY, context), builder.getProperty(SfsqlQueryBuilder.GET_DELETED_END_KEY, context)))
          rows.add(new Object[] { SalesforceConnection.text(deleted, "id"), convert(SalesforceConnection.text(deleted, "deletedDate"), Types.TIMESTAMP) });
        // A GETDELETED result always has exactly these two columns, Id as VARCHAR and DeletedDate
        // as TIMESTAMP.
        Column id = new Column(), date = new Column();
        id.name = "Id";
        date.name = "DeletedDate";
        date.type = Types.TIMESTAMP;
        return rowSet(Arrays.asList(id, date), rows);
      }
      SelectQuery select = statement.getSelect();
      // Every table is described before the builder runs, because the builder and the helpers
      // below find descriptors by lower-case table name.
      tables.put(select.tableName.toLowerCase(), connection.describe(select.tableName));
      for (JoinClause join : select.joins)
        tables.put(join.table.toLowerCase(), connection.describe(join.table));
      // * stands for every column of the tables, qualified by their aliases in a join
      for (int i = 0; i < select.fields.size(); i++)
        if (select.fields.get(i).kind == FieldKind.Column && select.fields.get(i).name.equals("*")) {
          select.fields.remove(i);
          // The main table's columns come first, then each joined table's in join order. With
          // joins, each column name is prefixed by the table's alias, or by the table itself when
          // it has none: "SELECT * FROM Account a JOIN Contact c ON …" gives a.Id, a.Name, …,
          // c.Id, …; without joins the names are bare.
          List<String> names = new ArrayList<String>(Arrays.asList(select.tableName));
          for (JoinClause join : select.joins) names.add(join.table);
          for (String table : names)
            for (FieldDescriptor field : tables.get(table.toLowerCase()))
              select.fields.add(i++, new SelectField((select.joins.isEmpty() ? "" : select.aliases.get(table) + ".") + field.getAttribute("ColumnName")));
        }
      // The context is built after * is expanded, so the builder sees the explicit column list.
      QueryContext context = new QueryContext(statement, bindings, tables);
      String soql = "SELECT " + builder.getProperty(SfsqlQueryBuilder.FIELDS_KEY, context) + " FROM " + builder.getProperty(SfsqlQueryBuilder.MAIN_TABLE_KEY, context);
      // WHERE, GROUP BY and ORDER BY are appended only when the builder returns non-empty text.
      String[][] clauses = { { " WHERE ", SfsqlQueryBuilder.CRITERIA_KEY }, { " GROUP BY ", SfsqlQueryBuilder.GROUP_BY_KEY }, { " ORDER BY ", SfsqlQueryBuilder.ORDER_BY_KEY } };
      for (String[] clause : clauses) {
        String part = builder.getProperty(clause[1], context);
        if (part.length() > 0) soql += clause[0] + part;
      }
      // Columns are worked out from the descriptors before the query runs, so their types do not
      // depend on the records returned.
      return joinedRows(columns(select, tables, context, builder), select, connection.query(soql), tables, context, builder);
    } catch (SfsqlException e) {
      // Parse and build errors keep their message but lose their code.
      throw new DriverException(e.getMessage());
    }
  }

  /** The result's columns in select-list order. */
  private List<Column> columns(SelectQuery select, Hashtable<String, List<FieldDescriptor>> tables, QueryContext context, SfsqlQueryBuilder builder)
      throws SQLException, SfsqlException {
    // Any GROUP BY or aggregate call makes the records come back keyed by field or alias names
    // instead of "type.field", which decides how column keys are formed below.
    boolean aggregate = select.groupBy.size() > 0;
    for (SelectField field : select.fields)
      aggregate |= field instanceof FunctionField && context.session.functions.isAggregate((FunctionField) field);
    // A grouped join names its aliased columns as SFAliasMap says: "name=alias.column;..."
    Map<String, String> aliasMap = new HashMap<String, String>();
    // The map is keyed by the text after '=' and valued by the text before it: "Name1=acc.name"
    // gives aliasMap["acc.name"] = "Name1". Entries without '=' are skipped, so an empty property
    // leaves the map empty.
    for (String entry : builder.getProperty(SfsqlQueryBuilder.ALIAS_MAP_KEY, context).split(";"))
      if (entry.contains("=")) aliasMap.put(entry.substring(entry.indexOf('=') + 1), entry.substring(0, entry.indexOf('=')));
    List<Column> columns = new ArrayList<Column>();
    int expr = 0;
    for (SelectField field : select.fields) {
      Column c = new Column();
      c.name = field.label;
      if (field.kind == FieldKind.Constant) c.constant = field.name;
      else if (field instanceof FunctionField) {
        FunctionField function = (FunctionField) field;
        if (!context.session.functions.isAggregate(function)) throw new DriverException("The function " + function.name + " is not supported.");
        // Salesforce names an aggregate by its alias, else expr0, expr1, ... in order
        c.key = StringUtil.isEmpty(function.alias) ? "expr" + expr++ : function.alias.toLowerCase();
        String name = function.name.toUpperCase();
        // COUNT is INTEGER and SUM and AVG are DOUBLE; any other aggregate, such as MIN, takes the
        // type of its first column argument.
        c.type = name.equals("COUNT") ? Types.INTEGER : name.equals("SUM") || name.equals("AVG") ? Types.DOUBLE
            : type(select, tables, function.fieldArguments().get(0).name);
      } else {
        String table = table(select, field.name), column = field.name.substring(field.name.lastIndexOf('.') + 1);
        // An unaliased column is named by its last segment: "a.Name" gives "Name".
        if (StringUtil.isEmpty(field.alias)) c.name = column;
        c.type = type(select, tables, field.name);
        String aliased = aliasMap.get((field.alias + "." + column).toLowerCase());
        // Outside aggregates the key mirrors flatten's "type.field": "a.Name", with a the alias of
        // Account, gives "account.name".
        c.key = aggregate ? (aliased != null ? aliased : column.toLowerCase()) : table.toLowerCase() + "." + column.toLowerCase();
        // Only columns of joined tables that are neither the main table nor one of its child
        // tables count as parent columns.
        c.ofParent = !table.equalsIgnoreCase(select.tableName) && !isChild(select, tables, table);
      }
      columns.add(c);
    }
    return columns;
  }

  /** The table a column reference names (by table or alias), or the main table. */
  private static String table(SelectQuery select, String column) {
    int dot = column.lastIndexOf('.');
    if (dot < 0) return select.tableName;
    String qualifier = column.substring(0, dot);
    for (Map.Entry<String, String> alias : select.aliases.entrySet())
      if (alias.getValue().equalsIgnoreCase(qualifier) || alias.getKey().equalsIgnoreCase(qualifier)) return alias.getKey();
    return qualifier;
  }

  /** The JDBC type of a column reference, from its table's descriptors; VARCHAR when unknown. */
  private static int type(SelectQuery select, Hashtable<String, List<FieldDescriptor>> tables, String column) {
    List<FieldDescriptor> fields = tables.get(table(select, column).toLowerCase());
    String name = column.substring(column.lastIndexOf('.') + 1);
    // A table with no descriptors is searched as an empty list and falls through to VARCHAR.
    for (FieldDescriptor field : fields == null ? new ArrayList<FieldDescriptor>() : fields)
      if (name.equalsIgnoreCase(field.getAttribute("ColumnName"))) {
        String type = field.getAttribute("SystemDataType");
        // Maps the SystemDataType that describe assigned.
        return type.equals("boolean") ? Types.BOOLEAN : type.equals("int") ? Types.INTEGER : type.equals("double") ? Types.DOUBLE
            : type.equals("date") ? Types.DATE : type.equals("datetime") ? Types.TIMESTAMP : Types.VARCHAR;
      }
    return Types.VARCHAR;
  }

  /** Whether the table is a child of the main table, read in a sub-query of each main record. */
  private static boolean isChild(SelectQuery select, Hashtable<String, List<FieldDescriptor>> tables, String table) {
    String children = tables.get(select.tableName.toLowerCase()).get(0).getAttribute("childtables");
    // Wrapping both sides in commas matches whole names only: ",contact,note," contains ",note,"
    // but not ",not,".
    return children != null && ("," + children.toLowerCase() + ",").contains("," + table.toLowerCase() + ",");
  }

  /** Flattens the records into joined rows: one a child record of a parent-to-child join, parents' values on each. */
  private ResultSet joinedRows(List<Column> columns, SelectQuery select, List<Element> records, Hashtable<String, List<FieldDescriptor>> tables,
      QueryContext context, SfsqlQueryBuilder builder) throws SQLException, SfsqlException {
    // The builder answers with strings, so only the exact text "true" turns a flag on.
    boolean childInner = builder.getProperty(SfsqlQueryBuilder.P2C_INNER_JOIN_KEY, context).equals("true");
    boolean parentInner = builder.getProperty(SfsqlQueryBuilder.C2P_INNER_JOIN_KEY, context).equals("true");
    boolean grouped = select.groupBy.size() > 0;
    boolean hasChild = false;
    for (JoinClause join : select.joins)
      hasChild |= isChild(select, tables, join.table);
    List<Object[]> rows = new ArrayList<Object[]>();
    for (Element record : records) {
      Map<String, String> values = new HashMap<String, String>();
      List<Element> children = new ArrayList<Element>();
      flatten(record, values, children);
      // A record without child records still gives one row, unless a child table is joined and the
      // parent-to-child join is inner.
      if (children.isEmpty() && !(hasChild && childInner)) add(rows, columns, values, parentInner, grouped);
      for (Element child : children) {
        // Each child row starts from its own copy of the parent's values, so sibling children
        // never see each other's fields.
        Map<String, String> joined = new HashMap<String, String>(values);
        // Sub-query records nested inside a child are collected into a list that is then dropped.
        flatten(child, joined, new ArrayList<Element>());
        add(rows, columns, joined, parentInner, grouped);
      }
    }
    return rowSet(columns, rows);
  }

  /**
   * Puts a record's values under lower-case "type.field" (the type the record names, none for an
   * aggregate row), and its parent records' values the same way; the records of a sub-query go to
   * children.
   */
  private static void flatten(Element record, Map<String, String> values, List<Element> children) {
    // The type element names the record's table; with no type element the values get no prefix.
    String type = SalesforceConnection.text(record, "type");
    String prefix = type == null ? "" : type.toLowerCase() + ".";
    for (Node n = record.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Non-element nodes and the type element itself carry no field value.
      if (!(n instanceof Element) || n.getLocalName().equals("type")) continue;
      Element e = (Element) n;
      // An element with a done child is a sub-query result whose records are queued as children;
      // one with a type child is a parent record, flattened under its own type; any other is a
      // field. A Contact with an Account parent yields "contact.lastname" and "account.name". An
      // xsi:nil field is stored as null, so its key is still present.
      if (SalesforceConnection.children(e, "done").size() > 0) children.addAll(SalesforceConnection.children(e, "records"));
      else if (SalesforceConnection.children(e, "type").size() > 0) flatten(e, values, children);
      else values.put(prefix + e.getLocalName().toLowerCase(), "true".equals(e.getAttributeNS(XSI, "nil")) ? null : e.getTextContent());
    }
  }

  /**
   * Adds the row of the values, unless an inner child-to-parent join found no parent for it: a
   * grouped row whose parent columns are all null is the group of the children without a parent.
   */
  private static void add(List<Object[]> rows, List<Column> columns, Map<String, String> values, boolean parentInner, boolean grouped) {
    // Applies only when grouped, parent-inner and some column is a parent column: a row whose
    // parent columns are all null is skipped.
    if (grouped && parentInner && columns.stream().anyMatch(c -> c.ofParent) && columns.stream().noneMatch(c -> c.ofParent && values.get(c.key) != null)) return;
    Object[] row = new Object[columns.size()];
    for (int i = 0; i < row.length; i++) {
      Column c = columns.get(i);
      // Ungrouped, a row is dropped when a parent column's key is absent because the record had no
      // parent element; a parent field that came back nil is present and keeps the row.
      if (c.ofParent && parentInner && !values.containsKey(c.key)) return;
      // A constant column takes its literal text whatever its type.
      row[i] = c.constant != null ? c.constant : convert(values.get(c.key), c.type);
    }
    rows.add(row);
  }

  private static Object convert(String value, int type) {
    if (value == null) return null;
    switch (type) {
      case Types.BOOLEAN: return Boolean.valueOf(value);
      // Parsed as a double and truncated, so "5.0" gives 5 and "2.9" gives 2.
      case Types.INTEGER: return (int) Double.parseDouble(value);
      case Types.DOUBLE: return Double.valueOf(value);
      // Date.valueOf expects yyyy-[m]m-[d]d; any other text throws IllegalArgumentException.
      case Types.DATE: return java.sql.Date.valueOf(value);
      // Needs an ISO-8601 date-time with an offset or Z; the instant is kept and the offset
      // dropped.
      case Types.TIMESTAMP: return Timestamp.from(OffsetDateTime.parse(value).toInstant());
      default: return value;
    }
  }

  private static ResultSet rowSet(List<Column> columns, List<Object[]> rows) throws SQLException {
    RowSetMetaData meta = new RowSetMetaDataImpl();
    // Name and label are both the select-list name.
    meta.setColumnCount(columns.size());
    for (int i = 1; i <= columns.size(); i++) {
      meta.setColumnName(i, columns.get(i - 1).name);
      meta.setColumnLabel(i, columns.get(i - 1).name);
      meta.setColumnType(i, columns.get(i - 1).type);
      meta.setNullable(i, ResultSetMetaData.columnNullable);
    }
    CachedRowSet set = RowSetProvider.newFactory().createCachedRowSet();
    set.setMetaData(meta);
    for (Object[] row : rows) {
      set.afterLast();   // a row is inserted after the current one
      set.moveToInsertRow();
      for (int i = 0; i < row.length; i++)
        if (row[i] == null) set.updateNull(i + 1);
        else set.updateObject(i + 1, row[i]);
      // insertRow needs the insert row filled; moveToCurrentRow then leaves the insert row so the
      // next row can be added.
      set.insertRow();
      set.moveToCurrentRow();
    }
    // The cursor is set before the first row, so the caller's first next() reaches it; with no
    // rows the set is empty but still has its metadata.
    set.beforeFirst();
    return set;
  }
}
