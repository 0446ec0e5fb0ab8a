package VelriLin;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Builds a SOQL query from abstract SQL.
 */
public class SfsqlQueryBuilder extends BaseQueryBuilder
{
  public static final String CRITERIA_KEY          = "SFCriteria";
  public static final String MAIN_TABLE_KEY        = "SFMainTable";
  public static final String ORDER_BY_KEY          = "SFOrderBy";
  public static final String FIELDS_KEY            = "SFFields";
  public static final String GET_DELETED_START_KEY = "SFGetDeletedStart";
  public static final String GET_DELETED_END_KEY   = "SFGetDeletedEnd";
  public static final String GROUP_BY_KEY          = "GroupBy";
  public static final String IS_UPSERT_KEY         = "IsUpsert";
  // join query example: SELECT a.Id, a.Name, b.Name FROM Contact a JOIN User u ON a.CreatedById = u.Id
  public static final String JOIN_RIGHT_TABLE_KEY  = "SFJoinRightTable";  // For the example, "User"
  public static final String JOIN_ON_RIGHT_KEY     = "SFJoinOnRight";     // For the example, "a.CreatedById"
  public static final String JOIN_TABLES_KEY       = "SFJoinTables";      // For the example, "Contact,User"
  public static final String P2C_INNER_JOIN_KEY    = "P2CInnerJoin";      // Parent-to-Child inner join: true at least one join was parent-to-child, and an inner join
  public static final String C2P_INNER_JOIN_KEY    = "C2PInnerJoin";      // Child-to-Parent inner join: true at least one child-to-parent join is inner
  public static final String ALIAS_MAP_KEY         = "SFAliasMap";

  // Cached field list for SQL
  private String  cachedFields = null;

  private ArrayList<JoinInfo> joins = new ArrayList<JoinInfo>();
  private Hashtable<String, String> tableToAlias;      // Table name to table alias
  private Hashtable<String, String> pseudoColumnValues = new Hashtable<String, String>(); // Values of pseudo columns interpreted from the where clause
  private Hashtable<String, String> pseudoColumns = new Hashtable<String, String>();
  private boolean hasJoins         = false;
  private boolean parentToChildInner = false;
  private boolean childToParentInner = false;
  private int parentToChildJoins = 0;
  private Hashtable<String, String> childTableRelations = new Hashtable<String, String>();  // Related list in child table, for each table related to the main table.
  private String  mainTable  = "";
  private Criteria whereCriteria = null;
  private boolean initialized = false;

  // GetDeleted criteria
  private String deletedStart = null;
  private String deletedEnd = null;

  private Hashtable hints = null;

  /**
   * Initializes the list of pseudo columns.
   */
  public SfsqlQueryBuilder()
  {
    // Pseudo column names are stored lower-cased, so every lookup must lower-case the name first.
    String[] columns = StringUtil.split(Config.instance.getString("PseudoColumns").toLowerCase(), ",");
    for (int i = 0; i < columns.length; i++)
        pseudoColumns.put(columns[i], columns[i]);
  }

  /**
   * Returns the supported keys.
   */
  @Override
  public List<String> getSupportedKeys() 
  {
    // The base class list is extended in place and returned.
    List<String> keys = super.getSupportedKeys();
    // Add support for the special keys
    keys.add(CRITERIA_KEY);
    keys.add(MAIN_TABLE_KEY);
    keys.add(FIELDS_KEY);
    keys.add(GET_DELETED_START_KEY);
    keys.add(GET_DELETED_END_KEY);
    keys.add(GROUP_BY_KEY);
    return keys;
  }

  /**
   * Builds the value for the given key. In addition to the standard SQL keys, SOQL has the 
   * following special keys: 
   *  - FIELDS
   *  - ORDERBY
   *  - CRITERIA
   *
   * @param key     key
   * @param context query context
   * @return string representation of the requested values.
   * @throws SfsqlException if the value cannot be generated.
   */
  @Override
  public String getProperty(String key, QueryContext context) throws SfsqlException
  {
    // An empty result falls back to the base class. Unknown keys return "" and reach it, while
    // boolean keys always return "true" or "false" and never do.
    String result = getSpecialValue(key, context);
    if (result == null || result.length() <= 0)
        result = super.getProperty(key, context);

    return result;
  }

  /** 
   * Processes an attribute which may contain an array of values as a comma delimited string.
   * Makes sure there is always a non-null array.
   * 
   * @param table table descriptor
   * @param key   attribute name
   * @return the values of the attribute, or an empty array
   * @throws SfsqlException 
   */
  private String[] readArray(FieldDescriptor table, String key) throws SfsqlException
  {
    // A missing attribute yields an empty array, so callers can compare lengths without null
    // checks.
    String[] values = new String[0];
    if (table.getAttribute(key) != null)
        values = StringUtil.splitList(table.getAttribute(key), false);
    return values;
  }

  /** Builds the description of one join.
   *
   * @param context query context
   * @param table1  left table
   * @param table2  right table
   * @return the join description
   */
  private JoinInfo buildJoin(QueryContext context, String table1, String table2) throws SfsqlException
  {
    if (table1.equalsIgnoreCase(table2))
        throw new SfsqlException("InvalidJoin", "Self-join queries are not supported.");

    // Initialize the join structure
    JoinInfo join = new JoinInfo();  
    join.resolved = false;
    join.leftTable = table1;
    join.rightTable = table2;

    // Both tables must have descriptors, keyed by lower-case name. Table-level attributes are read
    // from the first entry.
    FieldDescriptor td1 = context.tableDescriptors.get(table1.toLowerCase()).get(0);
    FieldDescriptor td2 = context.tableDescriptors.get(table2.toLowerCase()).get(0);
    String[] childTables1 = readArray(td1, "childtables");
    String[] childTables2 = readArray(td2, "childtables");
    String[] childRelFields1 = readArray(td1, "childtableRelatedFields");
    String[] childRelFields2 = readArray(td2, "childtableRelatedFields");
    String[] relationshipNames1 = readArray(td1, "RelationshipNames");
    String[] relationshipNames2 = readArray(td2, "RelationshipNames");
    // pseudoColumnValues is keyed by the column name exactly as written in the where clause, so
    // this lookup is case-sensitive and the key must match that spelling as it stands.
    String relationshipType = pseudoColumnValues.get("SFRealtionshipType");

    // Child tables and relationship names are parallel lists matched by index, so their lengths
    // must agree. The related-field lists are not checked here.
    if ((childTables1.length != relationshipNames1.length) || (childTables2.length != relationshipNames2.length))
        throw new SfsqlException("InternalError", "Unable to get the child tables and the relationship necessary to execute a join query.");

    // Options for determining the join relationship:
    //  1. The ON expression in the join itself. If present, this is valid only if it is the reference (lookup) field, as explained below under 2.
    //  2. Parent-to-child - the child table and the child-to-parent related field are specified in the parent descriptor.
    //  3. Child-to-parent field or call back (OWNER).  The child table and validation for the field name in the child are given.
    //  4. Treat it like a parent to child, but without validating. It will work if the relationship is valid, and fail if not.

    // Try using the join ON expression, if it exists
    String qualifiedColumn1 = "";
    String qualifiedColumn2 = "";
    String column1 = "";
    String column2 = "";
    // The labelled block lets one break leave both the if and the loop. Only the first join clause
    // that has a condition and names table2 is used.
    search:
    if (context.statement != null)
    {
        SelectQuery query = context.statement.getSelect();
        if (query == null) break search;
        for (JoinClause clause : query.joins)
        {
            if (clause.condition == null || !table2.equalsIgnoreCase(clause.table)) continue;
            qualifiedColumn1 = ((Comparison)clause.condition).left.value;
            qualifiedColumn2 = ((Comparison)clause.condition).right.value;
            break search;
        }
    }

    // Try parsing ON name. If it is qualified, it must use the table as a qualifier; if it is not qualified, it must be a column in table1. 
    if (qualifiedColumn1 != "")
    {
        String[] parsed1 = StringUtil.split(qualifiedColumn1, ".");
        String[] parsed2 = StringUtil.split(qualifiedColumn2, ".");
        if (reverseAlias(parsed1[0], tableToAlias).equals(table1))
        {
            column1 = parsed1[1];
            column2 = parsed2[1];
        }
        else if (reverseAlias(parsed2[0], tableToAlias).equals(table1))
        {
            column1 = parsed2[1];
            column2 = parsed1[1];
        }
    }

    // Check for the cases
    if (! column1.equals(""))
    {
        // Case 3: only the first child relationship field of table2 is checked
        if (childRelFields2.length > 0 && column1.equals(childRelFields2[0]) && table1.equalsIgnoreCase(childTables2[0]))
        {
            for (FieldDescriptor field : context.tableDescriptors.get(table1.toLowerCase()))
                if (column1.equalsIgnoreCase(field.getAttribute("columnname")))
                {
                    join.resolved = true;
                    join.fieldRelationship = field.getAttribute("relationshipName");
                    join.viaChildRelationship = false;
                    break;
                }
        }
    }
    if ((join.fieldRelationship == null) && (! column2.equals("")))
    {
        // Case 2
        for (int j = 0; j < childRelFields1.length; j++)
            if (column2.equals(childRelFields1[j]) && table2.equalsIgnoreCase(childTables1[j]))
            {
                join.resolved = true;
                join.childRelationship = relationshipNames1[j];
                join.viaChildRelationship = true;
                break;
            }
    }

    // Determine the join relationship
    if (join.fieldRelationship == null && join.childRelationship == null)
    {
        // Case 3, part 2: child-to-parent
        for (FieldDescriptor field : context.tableDescriptors.get(table1.toLowerCase()))
        {
            String referenceTo = field.getAttribute("referenceto");
            // With no ON column, the first reference field of table1 whose referenceto text
            // contains the table2 name, ignoring case, is taken. This is a substring test, not an
            // exact match.
            if ((column1.equals("") || column1.equalsIgnoreCase(field.getAttribute("columnname"))) &&
                (! StringUtil.isEmpty(referenceTo)) &&
                referenceTo.toLowerCase().contains(table2.toLowerCase()))
            {
                join.fieldRelationship = field.getAttribute("relationshipName");
                join.resolved = true;
                join.viaChildRelationship = false;
                break;
            }
        }

        // A ParentToChild relationship type forces the parent-to-child search even when a
        // reference field was found above, and clears that field relationship first.
        if ((join.fieldRelationship == null) || // relationshipType refers to the relationship *only* between the two tables being joined
            (relationshipType != null && relationshipType.equalsIgnoreCase("ParentToChild")))
        {   // Case 4: parent-to-child without validating the related field
            join.fieldRelationship = null;
            for (int i = 0; i < childTables1.length; i++)
                if ((childTables1[i].trim().equalsIgnoreCase(table2)) &&
                    (! relationshipNames1[i].trim().equals("")))
                {
                    join.childRelationship = relationshipNames1[i].trim();
                    join.resolved = true;
                    join.viaChildRelationship = true;
                    break;
                }
        }
    }

    return join;
  }

  /** Structure to hold the information necessary to define a column reference in a join query.
   */
  class ColumnRef
  {
      public String table;                  // Table name
      public String expression;             // <table or child relationship> "." <column name>
      public String column;                 // Column name only
      public String joinCondition;          // Corresponding condition in the outer query
      public String alias;                  // Short table name (if using relationship)
  }

  /** Describes one join between two tables.
   */
  class JoinInfo
  {
      public String leftTable;
      public String rightTable;
      public String childRelationship;      // Relationship name used from the parent to the child table
      public String fieldRelationship;      // Relationship field used from the child to the parent table
      public boolean viaChildRelationship = false;
      public boolean resolved = false;
  }

  /** Resolves a field reference into the format required for a join query result. This enables columns of the join
   * tables to be selected in the outer query.
   *
   * @param columnReference column reference of the form (Table|Alias).ColumnName
   * @param ar              alias resolver
   * @return the resolved column
   */
  private ColumnRef resolveColumn(String columnReference, AliasResolver ar) throws SfsqlException
  {
      return resolveColumn(columnReference, false, ar);
  }

  /** Resolves a field reference into the format required for a join query result. This enables columns of the join
   * tables to be selected in the outer query.
   *
   * @param columnReference  column reference of the form (Table|Alias).ColumnName
   * @param replaceChildName whether the join condition omits the relationship name
   * @param ar               alias resolver
   * @return the resolved column
   */
  private ColumnRef resolveColumn(String columnReference, boolean replaceChildName, AliasResolver ar) throws SfsqlException
  {
      String[] p = splitColumnRef(columnReference);
      String table = reverseAlias(p[0], tableToAlias);
      ColumnRef ref = new ColumnRef();
      ref.table = table;
      String column = ar.resolve(table, p[1]);
      ref.column = column;

      // Every join is visited and later matches overwrite earlier ones, so a table in several
      // joins takes the values of its last join. expression, joinCondition and alias stay null
      // when the table takes part in no join.
      for (JoinInfo join : joins)
      {
          if (table.equalsIgnoreCase(join.leftTable))
          {   // Parent table
              // Example: Contact a JOIN User u ON a.CreatedById = u.Id, with the base table
              // Contact. a.Name gives the expression Contact.Name and the condition
              // Name=Contact_Name.
              String qualifier = resolveTable(join, ar.baseTable);
              ref.expression = qualifier + "." + column;
              ref.joinCondition = column + "=" + join.leftTable + "_" + column;
              ref.alias = join.leftTable;
          }

          if (table.equalsIgnoreCase(join.rightTable))
          {
              // Example: Account JOIN Contact with the child relationship Contacts.
              // Contact.LastName gives the expression Contact.LastName and the condition
              // Contacts_records_LastName=Contact_LastName.
              if (join.viaChildRelationship)
              {   // Child table related via the relationship field.
                  ref.expression = join.rightTable + "." + column;
                  ref.joinCondition = join.childRelationship + "_records_" + column + "=" + join.rightTable + "_" + column;
                  ref.alias = join.rightTable;
              }
              else
              {   // Parent table related by the relationship field. This is the reference tree going backwards.
                  // Example: if the field relationship is CreatedBy, u.Name gives
                  // Contact.CreatedBy.Name and the condition CreatedBy_Name=User_Name. Without
                  // replaceChildName the relationship prefix is dropped from the condition.
                  String qualifier = resolveTable(join, ar.baseTable);
                  ref.expression = qualifier + "." + join.fieldRelationship + "." + column;
                  if (replaceChildName)
                      ref.joinCondition = column + "=" + join.rightTable + "_" + column;
                  else
                      ref.joinCondition = join.fieldRelationship + "_" + column + "=" + join.rightTable + "_" + column;
                  ref.alias = join.leftTable;
              }
          }
      }

      return ref;
  }

  /** Returns the correct table name that should be used in the query. If the table is the left table,
   * that name is should be used. If the left table is the right table of an earlier join, the relationship
   * name of that join should be used.
   *
   * @param join      join description
   * @param baseTable base table of the query
   * @return the table or relationship name
   */
  private String resolveTable(JoinInfo join, String baseTable)
  {
      String qualifier = join.leftTable;
      // A left table other than the base table is reached through an earlier child-to-parent join,
      // so that join's relationship name qualifies it. In the chain Contact to Account to User,
      // the second join is written through the first join's relationship name. Only earlier joins
      // with a field relationship qualify, and the first one found wins.
      if (! baseTable.equalsIgnoreCase(join.leftTable))
          for (JoinInfo prev : joins)
          {
              if (prev.rightTable.toLowerCase().equals(join.leftTable.toLowerCase()) && prev.fieldRelationship != null)
              {
                   qualifier = prev.fieldRelationship;
                   break;
              }
          }
      return qualifier;
  }
  
  /** Builds the necessary structures for the join query, including FROM, WHERE, child relationships, and the
   * list of columns to retrieve.
   * 
   * @param context query context
   */
  private void buildJoins(QueryContext context) throws SfsqlException
  {
      SelectQuery select = context.statement.getSelect();
      for (JoinClause clause : select.joins)
      {
          String joinType = clause.type.toUpperCase();
          // The main table is tried as the parent first. Failing that, each other joined table is
          // tried as the left side, and the first resolved join wins. If none resolves, the query
          // is rejected.
          JoinInfo join1 = buildJoin(context, mainTable, clause.table);

          JoinInfo join2 = null;
          if (! join1.resolved)
          {
              for (JoinClause j : select.joins)
              {
                  if (clause.table.equals(j.table))
                      continue;
                      
                  join2 = buildJoin(context, j.table, clause.table); // try joining to another table
                  if (join2.resolved)
                      break;
              }

              if (join2 == null || ! join2.resolved)
                  throw new SfsqlException("InvalidJoin", "Salesforce allows you to join based on a relationship between tables. There is no valid relationship from table " + join1.leftTable + " to " + join1.rightTable + " for the join condition specified in the query.");
              else
                  join1 = join2; // Use join 2 instead of join 1
          }

          // parentToChildJoins counts only parent-to-child joins. Those right tables are later selected in
          // child subqueries instead of the outer field list.
          if (join1.viaChildRelationship)
          {
              if (joinType.equals("INNER") || joinType.equals("NATURAL"))
                parentToChildInner = true;
              parentToChildJoins++;
              // Keyed by the lower-case right table, which getTableName produces for resolved
              // expressions.
              childTableRelations.put(join1.rightTable.toLowerCase(), join1.childRelationship);
          }
          else
          {
              if (joinType.equals("INNER") || joinType.equals("NATURAL"))
                  childToParentInner = true;
          }
          joins.add(join1);
      }
  }


  private String getTableName(String name)
  {
    // Example: Contact.Name gives contact. A name without a dot, or one starting with a dot, gives
    // the whole name in lower case.
    int dot = (name.indexOf(".") > 0) ? name.indexOf(".") : name.length();
    return name.toLowerCase().substring(0, dot);
  }

  /**
   * The details of this function are SfsqlQueryBuilder-specific. The query
   * criteria and fields have a lot of special processing/validation.
   *
   * @param key     key
   * @param context query context
   * @throws SfsqlException if the value cannot be generated.
   */
  private String getSpecialValue(String key, QueryContext context) throws SfsqlException
  {
    List<FieldDescriptor> fieldDescriptions = context.fieldDescriptions;

    // Use this opportunity to initialize join stuff
    if (context.statement != null && context.statement.getSelect() != null)
    {
      // All of this setup runs once per builder, and the order matters. Pseudo conditions are
      // stripped first so pseudoColumnValues holds the relationship type before buildJoin reads
      // it. tableToAlias must be set before removeJoinConditions and buildJoins resolve
      // qualifiers. removeJoinConditions must run before buildJoins, because it attaches the ON
      // conditions to the JoinClause objects that buildJoin reads.
      if (!initialized)
      {
        whereCriteria = removePseudoConditions(context.statement.getSelect().where);
        mainTable = context.statement.getSelect().tableName;
        tableToAlias = context.statement.getSelect().aliases;
        if (context.statement.getSelect().joins.size() > 0)
        {
          hasJoins = true;
          // For join queries the join conditions are also removed, from the criteria already
          // stripped of pseudo conditions.
          whereCriteria = removeJoinConditions(whereCriteria, context.tableDescriptors, context.statement.getSelect().joins);
          buildJoins(context);
        }
        initialized = true;
      }
    } else if (context.statement != null && context.statement.getDeletedQuery() != null)
    {
      mainTable = context.statement.getDeletedQuery().tableName;
      whereCriteria = context.statement.getDeletedQuery().where;
    }

    if (key.equalsIgnoreCase(JOIN_RIGHT_TABLE_KEY))
    {   // Query supports only one join, for now. The join table.
        // Only a query with exactly one join has a right table; otherwise "" is returned.
        if (context.statement.getSelect() != null && context.statement.getSelect().joins.size() == 1)
            return context.statement.getSelect().joins.get(0).table;
        else
            return "";
    }
    else if (key.equalsIgnoreCase(P2C_INNER_JOIN_KEY))
       return parentToChildInner + "";
    else if (key.equalsIgnoreCase(C2P_INNER_JOIN_KEY))
       return childToParentInner + "";
    else if (key.equalsIgnoreCase(JOIN_TABLES_KEY))
    {   // The list of joined tables.
        // Vector keeps the order first seen. Child-to-parent joins list the relationship name in
        // place of the right table. Example: Account JOIN Contact through Contacts gives
        // Account,Contact,Contacts.
        Vector<String> list = new Vector<String>();
        for (JoinInfo join : joins)
        {
            String table1 = join.leftTable;
            String table2 = join.rightTable;
            if (! join.viaChildRelationship)
                table2 = join.fieldRelationship;
            if (! list.contains(table1))
                list.add(table1);
            if (! list.contains(table2))
                list.add(table2);
            if (join.viaChildRelationship)
            {
                String table3 = join.childRelationship;
                if (! list.contains(table3))
                    list.add(table3);
            }
        }

        StringBuilder tables = new StringBuilder();
        for (int i = 0; i < list.size(); i++)
        {
            if (i != 0)
                tables.append(",");
            tables.append(list.get(i));
        }
        return tables.toString();
    }
    else if (key.equalsIgnoreCase(JOIN_ON_RIGHT_KEY))
    {   // Query which accepts only one join, for now. This is the field in the primary table, for the join.
        // SELECT co.name, acc.Name, acc.NumberOfEmployees FROM Contact co JOIN Account acc ON co.AccountID=acc.Id
        String joinOn = "";
        if (context.statement.getSelect() != null && context.statement.getSelect().joins.size() == 1)
        {
            JoinClause join = context.statement.getSelect().joins.get(0);
            // removeJoinConditions is called here only for its side effect of attaching the ON
            // condition to the join clause; the criteria it returns are discarded.
            if (join.condition == null) // the join condition is attached to the join by removeJoinConditions()
                removeJoinConditions(context.statement.getSelect().where, context.tableDescriptors, context.statement.getSelect().joins);
            if (join.condition != null && join.condition instanceof Comparison) {
                String left = ((Comparison) join.condition).left.value;          // Name of the left column
                String right = ((Comparison) join.condition).right.value;        // Name of the right column

                String table = context.statement.getSelect().tableName;          // Name of the main table

                String table2;
                // This is a text prefix test against the main table name. For ON
                // co.AccountID=acc.Id with Contact aliased co, the left side does not start with
                // contact, so the left column is taken, and "co" resolves back to give
                // Contact.AccountID.
                if (left.toLowerCase().startsWith(table.toLowerCase()))
                    table2 = right;
                else
                    table2 = left;

                String[] p = StringUtil.split(table2, ".");
                if (p.length > 1)
                {
                    // Only the last two segments count, so a.b.c is read as table b and column c.
                    table2 = reverseAlias(p[p.length - 2], context.statement.getSelect().aliases);
                    joinOn = table2 + "." + p[p.length - 1];
                }
                else
                    throw new SfsqlException("InvalidColumn", "Unexpected column name " + table2 + " in the join criteria.");
            }
        }
        return joinOn;
    }
    else if (key.equalsIgnoreCase(CRITERIA_KEY))
    {
      StringBuilder criteriaSb = new StringBuilder();
      Criteria criteria = whereCriteria;
      if (context.statement.getSelect() != null && context.statement.getSelect().where != null)
      {
          // With parent-to-child joins, the outer WHERE gets only the main table's conditions and
          // those of the child-to-parent tables, joined with AND. Conditions of parent-to-child
          // tables go into the WHERE of each child subquery instead. In every other case the whole
          // remaining criteria is used.
          if (hasJoins && parentToChildJoins > 0)
          {
            // Build the parent-level criteria
            TableCriteria main = extractJoinCriteria(mainTable, whereCriteria);      // Exclude the join conditions
            if (main != null)
                appendCriteria(context, main.criteria, criteriaSb, context.bindings, fieldDescriptions, context.statement.getSelect().fields);

            // Add the child criteria for this level
            for (JoinClause join : context.statement.getSelect().joins)
            {
                String table = join.table; // Table mentioned explicitly in the condition
                // The key is lower-cased to match how childTableRelations is filled in buildJoins.
                if (childTableRelations.containsKey(table.toLowerCase()))
                    continue; // Skip the parent-to-child relationship

                // Use the table alias to trace the relationship
                TableCriteria childTableCriteria = extractJoinCriteria(table, whereCriteria);
                if (childTableCriteria == null)
                    continue;

                if (criteriaSb.length() > 0)
                    criteriaSb.append(" AND ");
                appendCriteria(context, childTableCriteria.criteria, criteriaSb, context.bindings, fieldDescriptions, context.statement.getSelect().fields);
            }
          }

          else
          {
              appendCriteria(context, criteria, criteriaSb, context.bindings, fieldDescriptions, context.statement.getSelect().fields);
          }

      }
      return criteriaSb.toString();
    }
    else if (context.statement.getDeletedQuery() != null && key.equalsIgnoreCase(GET_DELETED_START_KEY))
    {
      // The value is cached once found. A date that cannot be parsed leaves it empty, so
      // validation runs again on the next call. null is returned when no bound in this direction
      // exists.
      if (deletedStart == null || deletedStart.equals(""))
          validateGetDeleted(whereCriteria, context.bindings, fieldDescriptions);
      return deletedStart;
    }
    else if (context.statement.getDeletedQuery() != null && key.equalsIgnoreCase(GET_DELETED_END_KEY))
    {
      // There are a number of ways this key can be called. We call validateGetDeleted
      // only while no value has been determined, and use the cached value thereafter.
      if (deletedEnd == null || deletedEnd.equals(""))
          validateGetDeleted(whereCriteria, context.bindings, fieldDescriptions);
      return deletedEnd;
    } 
    else if (key.equalsIgnoreCase(GROUP_BY_KEY))
    {   // GROUP BY fields
        String groupBy = "";        
        if (context.statement.getSelect() != null && context.statement.getSelect().groupBy != null) {          	
        	for (int i = 0; i < context.statement.getSelect().groupBy.size(); i++) {
                   String column = context.statement.getSelect().groupBy.get(i).column;
                   String exp;
                   // Join queries need the resolved relationship path; otherwise the alias
                   // resolver maps the column without a table.
                   if (hasJoins)
                       exp = resolveColumn(column, context.statement.aliasResolver).expression;
                   else
                      exp = context.statement.aliasResolver.resolve(null, column);
                   if (groupBy.equals(""))
                     groupBy += exp;
                   else
                     groupBy += ", " + exp;
        	}
        }	

        return groupBy;
    }
    else if (key.equalsIgnoreCase(ORDER_BY_KEY))
    {
        return buildOrderBy(context, mainTable);
    }
    else if (key.equalsIgnoreCase(FIELDS_KEY))
    {
      // The field list is computed once per builder; later calls return it without reading the
      // context again.
      if (cachedFields != null)
          return cachedFields;

      StringBuffer fieldsSb = new StringBuffer();

      if (context.statement.getSelect().fields != null)
      {
    	 ArrayList<String>  childSubQueryFields = new ArrayList<String>();
         ArrayList<String>  seenFields = new ArrayList<String>();
    	 int index = 1;
         for (SelectField field : context.statement.getSelect().fields)
         {
           if (field.kind == FieldKind.Constant)
               continue;
           if (field.kind == FieldKind.Formula)
           {
             FunctionField ff = (FunctionField) field;
				if (context.session.functions.isAggregate(ff)) {
               appendAggregate(context, ff, fieldsSb);
               continue;
             }
             else {
               collectFormulaFields(ff, fieldsSb, seenFields, childSubQueryFields, context.statement.aliasResolver);
               continue;
             }
           }
           else
           {
             ColumnRef ref = new ColumnRef();
             ref.expression = field.name;
             if (hasJoins)
             {
                 ref = resolveColumn(field.name, context.statement.aliasResolver);
             }
             String exp = ref.expression.toLowerCase();
             // Fields are de-duplicated on the lower-cased resolved expression. Pseudo columns are
             // never selected, except type.
             if ((! seenFields.contains(exp)) && ((! pseudoColumns.containsKey(exp)) || exp.equals("type"))) // Type is selected like a regular column
             {
                 seenFields.add(exp);
                 if (hasJoins && parentToChildJoins > 0)
                 {
                     // In parent-to-child queries a field whose table prefix is a child relation
                     // is held back for that relation's subquery.
                     String table = getTableName(ref.expression);
                     if (childTableRelations.containsKey(table))
                         childSubQueryFields.add(ref.expression);
                     else
                     {
                         if (fieldsSb.length() > 0)
                             fieldsSb.append(",");
                         fieldsSb.append(ref.expression);

                         // Aliased columns in grouped join queries are named alias_column. Names
                         // over 25 characters become GroupField<n>, where n counts the aliased
                         // fields in select order. ALIAS_MAP_KEY numbers them the same way, so
                         // both loops must keep the same order and increment rules.
                         if ((context.statement.getSelect().groupBy != null && context.statement.getSelect().groupBy.size() > 0) && ! StringUtil.isEmpty(field.alias))
                         {
                            // Shorten the alias if it is too long
                            String alias = field.alias + "_" + ref.column;
                            alias = shortenAlias(alias, index);
                            fieldsSb.append(" " + alias);
                            index++;
                         }
                     }
                 }
                 else
                 {   // No parent-to-child joins
                     if (fieldsSb.length() > 0)
                         fieldsSb.append(",");
                     fieldsSb.append(ref.expression);

                     if ((context.statement.getSelect().groupBy != null && context.statement.getSelect().groupBy.size() > 0) && ! StringUtil.isEmpty(field.alias))
                     {
                        if (hasJoins)
                        {
                              // Shorten the alias if it is too long
                              String alias = field.alias + "_" + ref.column;
                              alias = shortenAlias(alias, index);
                              fieldsSb.append(" " + alias);
                            index++;
                        }
                     }
                 }
             }
           }
         }

         // Also select the join column of the main table
         String join = getProperty(JOIN_ON_RIGHT_KEY, context).toLowerCase();
         if ((join.length() > 0) && context.statement.getSelect() != null && context.statement.getSelect().joins.size() > 0)
         {
             ColumnRef ref = resolveColumn(join, context.statement.aliasResolver);
             if (! seenFields.contains(ref.expression.toLowerCase()))
             {
                 if ((parentToChildJoins > 0) && (childTableRelations.containsKey(getTableName(ref.expression))))
                     childSubQueryFields.add(ref.expression);
                 else
                 {
                  boolean found = false;
                  for (JoinClause jc : context.statement.getSelect().joins)
                  {
                      Comparison c = (Comparison)jc.condition;
                      String[] p1 = StringUtil.tokenize((c.left.value).toLowerCase(), false, ".");
                      String[] p2 = StringUtil.tokenize((c.right.value).toLowerCase(), false, ".");
                      // Outside a child subquery, the join column is added only when some INNER or
                      // NATURAL join condition is qualified by both the column's alias table and
                      // its own table.
                      if (((p1[0].equals(ref.alias.toLowerCase()) || p2[0].equals(ref.alias.toLowerCase())) &&
                              (p1[0].equals(ref.table.toLowerCase()) || p2[0].equals(ref.table.toLowerCase()))) &&
                              (jc.type.equals("INNER") || jc.type.equals("NATURAL")))
                      {
                          found = true;
                          break;
                      }
                  }

                  if (found)
                  {
                      fieldsSb.append(",").append(ref.expression);
                  }
                 }
             }
         }
         // Thrown even when only child columns were chosen, because the outer query needs at least
         // one field of the main table.
         if (fieldsSb.length() == 0)
             throw new SfsqlException("InvalidJoin", "You must select at least one column from each of the join tables. No column from " + mainTable + " was selected.");

         // Build the child select
         if (parentToChildJoins > 0)
         {
             // Build the subquery for multiple join queries. Create a single SOQL query for each child relationship.
             Enumeration keys = childTableRelations.keys();
             while (keys.hasMoreElements())
             {
                 String key1 = (String) keys.nextElement();
                 // A subquery is built for each child relation that has a field of its own.
                 // Fields are assigned to a relation by prefix against the lower-case relation key.
                 boolean relationHasField = false;
                 for (String field : childSubQueryFields)
                     relationHasField |= field.toLowerCase().startsWith(key1);
                 if (relationHasField)
                 {
                     // Build the column list
                     if (fieldsSb.length() > 0)
                         fieldsSb.append(",");
                     fieldsSb.append(" ( SELECT ");
                     int firstField = 0;
                     for (String field : childSubQueryFields)
                     {
                        if (field.toLowerCase().startsWith(key1))
                        {
                            if (firstField++ != 0)
                                fieldsSb.append(", ");
                            fieldsSb.append(field);
                        }
                     }
                     // The subquery reads the child relationship through the main table, for
                     // example FROM Account.Contacts.
                     fieldsSb.append(" FROM " + mainTable + "." + childTableRelations.get(key1));

                     // Build the WHERE criteria
                     TableCriteria childTableCriteria = extractJoinCriteria(key1, whereCriteria);
                     StringBuilder criteria = new StringBuilder();
                     if (childTableCriteria != null)
                         appendCriteria(context, childTableCriteria.criteria, criteria, context.bindings, fieldDescriptions, context.statement.getSelect().fields);
                     String criteria1 = criteria.toString();
                     // appendCriteria wraps every condition in parentheses, so the outer pair is
                     // dropped. "(a) AND (b)" inside one more pair becomes "(a) AND (b)". A length
                     // of 2 or less is only "()" or nothing.
                     if (criteria1.length() > 2)
                     {
                         criteria1 = criteria1.substring(1, criteria1.length() - 1);
                         fieldsSb.append(" WHERE " + criteria1);
                     }

                     // Build the ORDER BY clause
                     String orderBy1 = buildOrderBy(context, key1);
                     if (! orderBy1.equals(""))
                         fieldsSb.append(" ORDER BY " + orderBy1);
                     fieldsSb.append(" ) ");
                 }
           }
         }
         // This check runs after the list is built, so the error leaves cachedFields unset.
         if (hasJoins && ((context.statement.getSelect().groupBy != null) && (context.statement.getSelect().groupBy.size() > 0)) && (parentToChildJoins > 0))
             throw new SfsqlException("InvalidQuery", "GROUP BY clause cannot be used with parent-to-child relationship (join) queries. Switch the order of tables in your query to use the child-to-parent relationship.");
      }

      // An empty list happens only when the select has no field list at all. Otherwise the check
      // above has already thrown.
      if (fieldsSb.length() == 0)
          fieldsSb.append("*");

      cachedFields = fieldsSb.toString();

      return cachedFields;
    }
    else if (key.equalsIgnoreCase(ALIAS_MAP_KEY))
    {
        StringBuilder b = new StringBuilder();
        int index = 1;
        for (SelectField field : context.statement.getSelect().fields)
        {
              if (field.kind == FieldKind.Constant)
                   continue;
              else if (field.kind == FieldKind.Formula)
                   continue;
              else
                 if (! StringUtil.isEmpty(field.alias))
                 {
                     if (hasJoins)
                     {
                        ColumnRef ref = resolveColumn(field.name, context.statement.aliasResolver);
                        String field1 = ref.expression.toLowerCase();

                        // In join queries, columns reached through the owner, who or what
                        // relationship are mapped from the relationship path to alias.column. For
                        // example, a path ending in owner.name with alias t and column Name gives
                        // owner.name=t.name after lower-casing. Entries are separated by ";".
                        if (field1.contains("owner."))
                        {
                            if (b.length() > 0)
                                b.append(";");
                            b.append(field1.substring(field1.indexOf("owner")) + "=" + field.alias + "." + ref.column);
                        }
                        else if (field1.contains("who."))
                        {
                            if (b.length() > 0)
                                b.append(";");
                            b.append(field1.substring(field1.indexOf("who")) + "=" + field.alias + "." + ref.column);
                        }
                        else if (field1.contains("what."))
                        {
                            if (b.length() > 0)
                                b.append(";");
                            b.append(field1.substring(field1.indexOf("what")) + "=" + field.alias + "." + ref.column);
                        }
                     }
                 }
                 // This runs for every non-constant, non-formula field and repeats the GroupField
                 // numbering of the FIELDS key.
                 if ((context.statement.getSelect().groupBy != null && context.statement.getSelect().groupBy.size() > 0) && ! StringUtil.isEmpty(field.alias))
                 {
                     if (hasJoins)
                     {
                        // Shorten the alias if it is too long
                        ColumnRef ref = resolveColumn(field.name, context.statement.aliasResolver);

                        String alias2 = field.alias + "_" + ref.column;
                        alias2 = shortenAlias(alias2, index);
                        index++;
                        b.append(alias2 + "=" + field.alias + "." + ref.column + ";");
                     }
                 }
        }
        // The whole map is lower-cased, aliases included.
        return b.toString().toLowerCase();
    }
    else if (key.equalsIgnoreCase(IS_UPSERT_KEY))
    {
        return (context.statement.getUpsert() != null) ? "true" : "false";
    }
    else if (key.equalsIgnoreCase(MAIN_TABLE_KEY))
    {
        return mainTable;
    }
    else
    {
        // SQL keys
        return "";
    }
  }


 /**
 * Recursively walks the given formula expression and collects all
 * real (non-constant) fields into the field list for SQL projection.
 * Also handles childTableRelations fields for subquery joins.
  * @param ff Selected field
  * @param fieldsSb List of fields
  * @param seenFields Fields already selected
  * @param childSubQueryFields Fields of the child subqueries
  * @param ar Alias resolver
  */
  private void collectFormulaFields(FunctionField ff, StringBuffer fieldsSb, List seenFields, ArrayList<String> childSubQueryFields, AliasResolver ar) throws SfsqlException {
      for (SelectField sf : ff.fieldArguments())
      {
          if (sf instanceof FunctionField)
              collectFormulaFields((FunctionField) sf, fieldsSb, seenFields, childSubQueryFields, ar);
          else {
              // Arguments are lower-cased before resolving. Unlike select fields, pseudo columns
              // are not filtered here, and no alias is applied.
              String field = sf.name;
              field = field.toLowerCase();
              ColumnRef ref = new ColumnRef();
              ref.expression = field;
              if (hasJoins)
                  ref = resolveColumn(field, ar);

              if (! seenFields.contains(ref.expression.toLowerCase()))
              {
                  seenFields.add(ref.expression.toLowerCase());
                  if (hasJoins && parentToChildJoins > 0)
                  {
                      String table = getTableName(ref.expression);
                      if (childTableRelations.containsKey(table))
                          childSubQueryFields.add(ref.expression);
                      else
                      {
                          if (fieldsSb.length() > 0)
                              fieldsSb.append(",");
                          fieldsSb.append(ref.expression);
                      }
                  }
                  else
                  {
                      if (fieldsSb.length() > 0)
                          fieldsSb.append(",");
                      fieldsSb.append(ref.expression);
                  }
              }
          }
      }
  }

    private String buildOrderBy(QueryContext context, String table)
            throws SfsqlException {
        StringBuilder b = new StringBuilder();
        if (context.statement.aliasResolver != null
                && context.statement.aliasResolver.orderBy != null) {
            for (OrderItem o : context.statement.aliasResolver.orderBy) {
                String field = o.column;
                String order = "";
                if (hasJoins)
                {
                    ColumnRef ref = resolveColumn(field, context.statement.aliasResolver);
                    // In join queries only the items owned by the given table are kept, so the
                    // same list serves the outer query and each child subquery.
                    if (ref.alias.toLowerCase().equals(table.toLowerCase()))
                        order = ref.expression;
                }
                else
                    order = context.statement.aliasResolver.resolve(table, field);

                if (! order.equals(""))
                {   // Columns that do not belong to the current table were skipped above.
                    if (b.length() > 0)
                          b.append(", ");
                    b.append(order);
                    // Any direction other than Asc is written as DESC.
                    b.append(" " + ((o.direction == SortDirection.Asc) ? "ASC" : "DESC"));
                }
            }
        }
        return b.toString();
    }

    private void appendAggregate(QueryContext context, FunctionField ff, StringBuffer fieldsSb) throws SfsqlException {
        if (fieldsSb.length() > 0)
            fieldsSb.append(",");
        // COUNT() gets an Id argument and COUNT(*) becomes COUNT(Id). The function field itself is
        // changed, so the change persists on the statement.
        if ("COUNT".equals(ff.name.toUpperCase())){
            if (ff.arguments.size() == 0)
            {
                  ff.arguments.add(new SelectField("Id"));
            } else if (ff.arguments.size() == 1 && ff.arguments.get(0) instanceof SelectField)
            {
                  SelectField sf = ff.arguments.get(0);
                  if ("*".equals(sf.name))
                      sf.name = "Id";
            }
        }
        boolean first = true;           
        String fname = ff.name;
        // MINDATE is written as MIN.
        if (fname.equalsIgnoreCase("MINDATE")) {
          fieldsSb.append("MIN(");
        } else {
          fieldsSb.append(fname + "(");
        }
        for (SelectField sf : ff.fieldArguments()) {
          if (sf instanceof FunctionField) {
            // The nested call writes its own name and parentheses, without the leading comma
            StringBuffer inner = new StringBuffer();
            appendAggregate(context, (FunctionField) sf, inner);
            fieldsSb.append(inner.toString().trim());
          }
          else {
                if (!first)
                    fieldsSb.append(",");
                else
                    first = false;
                String label = sf.name;
                int m = label.indexOf(".");
                // Only qualified names in join queries are resolved; other arguments are written
                // as given.
                if (hasJoins && m > 0)
                    label = resolveColumn(label, context.statement.aliasResolver).expression;
                fieldsSb.append(label);
          }
        }
        String alias = BindingUtil.getAlias(ff);
        fieldsSb.append(") ");
      // The alias is appended only when the function registry reports one, after the closing
      // parenthesis and a space.
      if (context.session.functions.hasAlias(ff))
          fieldsSb.append(alias);
    }

  /**
   * Appends criteria to the passed-in StringBuilder, resolving parameters
   * against the bindings and formatting values by column type.
   *
   * @param context         The query context
   * @param criteria        The query criteria to append
   * @param result          The StringBuilder to append to
   * @param bindings        The parameter bindings
   * @param columns         The column descriptions
   * @param fieldList       The selected fields
   * @throws SfsqlException if the criteria cannot be converted
   */
  private void appendCriteria(
        QueryContext context,
        Criteria criteria,
        StringBuilder result,
        List<ParamBinding> bindings,
        List<FieldDescriptor> columns,
        List<SelectField> fieldList
        ) 
        throws SfsqlException
  {
    if (criteria == null) return;

    if (criteria instanceof CompoundCriteria) {
      CompoundCriteria c = (CompoundCriteria)criteria;
      result.append("(");
      appendCriteria(context, c.left, result, bindings, columns, fieldList);
      result.append(" ");
      switch (c.operator) {
        case And: result.append("AND "); break;
        case Or : result.append("OR "); break;
      }
      appendCriteria(context, c.right, result, bindings, columns, fieldList);
      result.append(")");
    }
    else {
      Comparison c = (Comparison) criteria;
      String column = c.left.value;
      // A condition may name a select label; it is replaced by that field's name. The comparison
      // is case-sensitive, and the last matching field wins.
      for (SelectField field : fieldList)
      {
          if (field.kind == FieldKind.Formula)
              continue;

          if (field.label.equals(column))
          {
              column = field.name;
          }
      }

      ColumnRef ref = null;
      if (hasJoins) {
          ref = resolveColumn(column, context.statement.aliasResolver);
          String table = ref.table;
          column = ref.expression;
          // In join queries the column types come from the descriptors of the column's own table,
          // not from the list passed in.
          columns = context.tableDescriptors.get(table.toLowerCase());
      }

      result.append("(");

      String operator = c.operator.toUpperCase();
      // NOT LIKE is written as NOT col LIKE value.
      if (operator.equals("NOT LIKE"))
      {
          operator = "LIKE";
          result.append("NOT ");
      }

      result.append(column);
      // IS and IS NOT map to = null and != null; the right side is ignored.
      if (operator.equals("IS"))
          result.append(" = null ");
      else if (operator.equals("IS NOT"))
          result.append(" != null ");
      else
      {
        result.append(" ").append(operator).append(" ");

        // Find type of the column for condition comparison
        String column2 = column;
        if (hasJoins)
        {
              column2 = ref.column;
        }
        // Any column not found in the descriptors is treated as a string. type comes from
        // SystemDataType and decides string and boolean handling; type2 comes from int_dstype and
        // decides date handling.
        String type = "string", type2 = "string"; //default to string
        // find the appropriate column
        for (FieldDescriptor f : columns)
        {
          if (f.getAttribute("ColumnName") != null)
              if (ColumnNames.matches(f.getAttribute("ColumnName"), column2)) {
              type2 = f.getAttribute("int_dstype").toLowerCase();
              type = f.getAttribute("SystemDataType");
              break;
            }
        }

        type = type.toLowerCase();
        type2 = type2.toLowerCase();

        String value = c.right.value;
        boolean bound = false;
        // A parameter with no matching binding keeps its parameter text as the value. A binding
        // whose value is null clears the type so the literal null is written unquoted by the final
        // branch.
        if (c.right.isParameter())
        {
            if (bindings != null)
            {
                ParamBinding binding = BindingUtil.findBinding(bindings, c.right.value);
                if (binding != null)
                {
                    if (binding.value != null)
                    {
                        value = binding.value.toString();
                        bound = true;
                    }
                    else
                    {
                        type = "";
                        value = "null";
                    }
                }
            }
        }

        boolean inOperator = false;
        // IN values are written already quoted: bound strings are quoted with backslashes and
        // quotes escaped, bound numbers are left bare, and bound nulls are dropped. A parameter
        // with no binding is an error. Plain literals only get their single quotes escaped.
        if (operator.equalsIgnoreCase("IN") || operator.equalsIgnoreCase("NOT IN"))
        {
            inOperator = true;
            if (c.right instanceof ValueList)
            {
                ValueList v = new ValueList((ValueList)c.right);
                for (int j = 0; j < v.size(); j++)
                {
                    Literal lit = v.get(j);
                    if (lit.isParameter())
                    {
                        ParamBinding binding = BindingUtil.findBinding(bindings, lit.value);
                        if (binding == null)
                            throw new SfsqlException("SFSQL", "Unable to bind the parameter '" + lit.value + "'.");
                        else if (binding.value == null)
                            v.remove(j--);
                        else if (BindingUtil.isNumeric(binding.value))
                            lit.value = binding.value.toString();
                        else
                            lit.value = "'" + binding.value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
                    }
                    else if (! StringUtil.isEmpty(lit.value))
                    {
                        lit.value = lit.value.replace("'", "\\'");
                    }
                }
                value = v.toString();
            }
        }

        if (type.equals("string"))
        {
            // An IN list is already formatted, so it is not quoted again.
            if (inOperator)            // Don't quote. The language format for an IN query
                result.append(value);
            else if (StringUtil.isEmpty(value)) // Empty string, quote it
               result.append("''");
            else {
              // Bound values have their backslashes doubled first. Each doubled single quote in
              // the formatted literal then becomes a backslash-escaped quote, so 'O''Brien'
              // becomes 'O\'Brien'.
              String tmp = SqlFormatter.format(new Literal(bound ? value.replace("\\", "\\\\") : value, LiteralType.Str));
              tmp = tmp.replace("''", "\\'");
              result.append(tmp);
           }
        }
        else if (type2.endsWith("datetime") || type2.endsWith("date"))
        {
            // Dates do not support IN lists.
            if (inOperator)
                throw new SfsqlException("SFSQL", "The IN and NOT IN operators are supported with only string and number columns.");

            String value2 = "";
            try {
                DateValue dateValue = DateValue.parse(value);
                if (type2.endsWith("datetime"))
                    value2 = dateValue.format("yyyy-MM-dd'T'HH:mm:sszzz");
                else if (type2.endsWith("date"))
                    value2 = dateValue.format("yyyy-MM-dd");
            } catch (Exception ex) {
              /* Parse failed -- let 'value' hold unchanged string */
           }
            // A value that does not parse as a date is written as it stands when literal, or
            // formatted as a bound value when bound.
            value = (! value2.equals("")) ? value2 : (bound ? formatBoundValue(value) : value);
            result.append(value);
        }
        else if (type.equals("boolean"))
        {
            if (inOperator)
                throw new SfsqlException("SFSQL", "The IN and NOT IN operators are supported with only string and number columns.");
          // booleans are not quoted
          result.append(StringUtil.toBooleanLiteral(value, false));
        }
        else
        {
            result.append(bound ? formatBoundValue(value) : value);
        }
      }
      result.append(")");
    }
  }

  /**
   * Formats a bound parameter value for a non-string column: numbers are kept as they are,
   * any other value is written as a quoted and escaped string literal.
   *
   * @param value bound value
   * @return the value as it appears in the query
   */
  private static String formatBoundValue(String value)
  {
    // Plain numbers pass unchanged, for example 12, -3.5, .5 or 1e10. Anything else is quoted: 12a
    // becomes '12a' and a'b becomes 'a\'b'.
    if (value.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"))
        return value;
    return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
  }

  /**
   * Validates the components of Salesforce-specific GetDeleted query. The only valid format:
   *    * GETDELETED FROM TABLE WHERE SystemModstamp OP DateTime, or
   *    * GETDELETED FROM TABLE WHERE SystemModstamp OP? OR > DateTime AND SystemModstamp OP? OR < DateTime
  */
  private void validateGetDeleted(Criteria criteria, List<ParamBinding> bindings, List<FieldDescriptor> fieldDescriptions) throws SfsqlException
  {
      if (criteria == null) return;

      if (criteria instanceof CompoundCriteria)
      {
          CompoundCriteria c = (CompoundCriteria)criteria;
          validateGetDeleted(c.left, bindings, fieldDescriptions);
          // The left side is checked before the operator, so its errors are reported first. Any OR
          // is rejected.
          switch (c.operator)
          {
             case Or : throw new SfsqlException("InvalidGetDeletedQuery", "The GetDeleted query should be of the form: GETDELETED FROM TABLE WHERE SystemModstamp > DateTime and SystemModstamp < DateTime;");
             case And:
             default:
                  validateGetDeleted( c.right, bindings, fieldDescriptions);
          }
      }
      else
      {
          Comparison c = (Comparison) criteria;
          String column = c.left.value;
          String operator = c.operator.toUpperCase();
          String value = c.right.value;

          // Only SystemModstamp compared with <, <=, > or >= is accepted; = and every other column
          // are rejected. A later bound in the same direction overwrites an earlier one.
          if ((column.equalsIgnoreCase("SystemModstamp")) &&
              (operator.equals("<") || operator.equals(">") || operator.equals("<=") || operator.equals(">=")))
          {
              if (c.right.isParameter())
              {
                  if (bindings != null)
                  {
                      ParamBinding binding = BindingUtil.findBinding(bindings, c.right.value);
                      if (binding != null && binding.value != null)
                          value = binding.value.toString();
                  }
              }

              String date = "";
              try {
                  // A date that cannot be parsed leaves the bound as an empty string.
                  date = DateValue.parse(value).format("yyyy-MM-dd'T'HH:mm:sszzz");
              } catch (Exception e) { /* ignore */ }

              if (operator.equals("<") || operator.equals("<="))
                  deletedEnd = date;
              if (operator.equals(">") || operator.equals(">="))
                  deletedStart = date;
          } else
              throw new SfsqlException("InvalidGetDeletedQuery", "The GetDeleted query should be of the form: GETDELETED FROM TABLE WHERE SystemModstamp > DateTime and SystemModstamp < DateTime;");
      }
  }

  /**
   * Removes pseudo columns and their values from the where criteria of the query.
   * Pseudo columns are mapped to constraints in the GetUpdated and GetDeleted
   * queries. The user is allowed to use the startdate and enddate columns in both
   * types of queries, but then there are extra validation rules which may generate
   * errors.
   * 
   * The query criteria may contain constraints involving pseudo columns. Also, the
   * column/value details are not related by position in the list of field
   * descriptions to the user specified criteria. So, to prevent the pseudo
   * columns from being sent to the server query construction, we must strip them
   * out before hand. Only conditions joined in the compound query using AND
   * are visited.
   * 
   * @param criteria the where criteria
   * @return the criteria without pseudo column conditions
   */
  private Criteria removePseudoConditions(Criteria criteria)
  {
    if (criteria == null) return null;

    if (criteria instanceof CompoundCriteria)
    {
      CompoundCriteria c = (CompoundCriteria)criteria;

      // According to the GetDeleted documentation a compound top level criteria 
      // must use AND, so only visit the AND tree.
      switch (c.operator) {
        // Only AND branches are pruned; an OR subtree is kept whole, pseudo columns included. A
        // branch that loses all of its conditions returns null, so the parent collapses to the
        // other side.
        case And:
          Criteria left = removePseudoConditions(c.left);
          Criteria right = removePseudoConditions(c.right);
          if (left == null)
              return right;
          else
          if (right == null)
              return left;
          else
              return new CompoundCriteria(LogicalOperator.And, left, right);
        default:
            return criteria.copy();
      }              
    }
    else
    {
      Comparison c = (Comparison) criteria;
      String column = c.left.value;
      // Pseudo columns are matched in lower case, but their values are stored under the column
      // name as written.
      if (pseudoColumns.containsKey(column.toLowerCase()) && !column.toLowerCase().equals("type"))   // Type is kept as a regular column
      {
          pseudoColumnValues.put(column, c.right.value);
          return null;
      } else
        return c.copy();
    }                         
  }

    /**
     * Removes join conditions from the "where" clause in the query. A join condition is a relationship condition between two columns.
     * For example, a.CreatedById = b.Id. In SOQL, A join must be implemented using a relationship, with no join clause in the "where".
     * But SQL is implemented with the clause as we use. So, we remove that condition and handle the join using a relationship.
     *
     * @param criteria the where criteria
     * @param tableDescriptors table descriptors by table name
     * @param joins    joins of the query; matching joins receive their condition
     * @return the criteria without join conditions
     */
    private Criteria removeJoinConditions(Criteria criteria, Hashtable<String, List<FieldDescriptor>> tableDescriptors, ArrayList<JoinClause> joins)
    {
      if (criteria == null) return null;

      if (criteria instanceof CompoundCriteria)
      {
        CompoundCriteria c = (CompoundCriteria)criteria;

        // Only visit the AND tree.
        switch (c.operator) {
          case And:
            Criteria left = removeJoinConditions(c.left, tableDescriptors, joins);
            Criteria right = removeJoinConditions(c.right, tableDescriptors, joins);
            if (left == null)
                return right;
            else
            if (right == null)
                return left;
            else
                return new CompoundCriteria(LogicalOperator.And, left, right);
          default:
              return criteria.copy();
        }
      }
      else
      {
        Comparison c = (Comparison) criteria;
        // markJoinCondition also attaches the condition to the matching join clauses, and
        // buildJoin later reads it from there.
        if (markJoinCondition(c, tableDescriptors, tableToAlias, joins))
            return null;
        else
            return c.copy();
      }
    }
    
    class TableCriteria
    {
        public String table;
        public Criteria criteria;
    }

    /**
     * Extracts the criteria associated with one table in the query. There is a lot of complexity to handle the join queries and the differences between SQL and SOQL.
     *
     * @param table    table name
     * @param criteria the where criteria
     * @return the criteria of the table, or null
     * @throws SfsqlException if an OR combines conditions of different tables
     */
    private TableCriteria extractJoinCriteria(String table, Criteria criteria) throws SfsqlException
    {
        if (criteria == null) return null;
        TableCriteria tableCriteria = new TableCriteria();
        tableCriteria.table = table;

        if (criteria instanceof CompoundCriteria)
        {
            CompoundCriteria c = (CompoundCriteria)criteria;
            TableCriteria left = extractJoinCriteria(table, c.left);
            TableCriteria right = extractJoinCriteria(table, c.right);

            // With AND, only the parts that belong to this table are kept. With OR, both sides
            // must belong to it, otherwise the query is rejected; if neither side belongs, null is
            // returned.
            if (c.operator == LogicalOperator.And)
            {
                if (left != null && left.table.equals(table))
                {
                    if (right != null && right.table.equals(table))
                        tableCriteria.criteria = new CompoundCriteria(LogicalOperator.And, left.criteria, right.criteria);  // both belong to me
                    else
                        tableCriteria = left;   // Only the left condition belongs to me
                }
                else
                if (right != null && right.table.equals(table))
                    tableCriteria = right;      // Only the right condition belongs to me
                else
                    tableCriteria = null;       // Neither condition pertains to me
            }
            else
            if (c.operator == LogicalOperator.Or)
            {
                if (left == null && right == null)
                    tableCriteria = null;
                else
                if (left == null || right == null)      // Both parts of the OR must exist to make any sense
                    throw new SfsqlException("InvalidJoinCriteria", "You cannot use the OR operator between conditions of two different tables.");
                else
                    tableCriteria.criteria = new CompoundCriteria(LogicalOperator.Or, left.criteria, right.criteria);
            }
        }
        else
        {
            Comparison c = (Comparison) criteria;
            // A comparison belongs to a table only through the qualifier of its left column.
            // Unqualified columns belong to no table.
            if (matchesTable(table, c, tableToAlias))       // Comparison applies to this table only
                tableCriteria.criteria = c.copy();
            else
                tableCriteria = null;
        }

        return tableCriteria;
    }

    /** Look up the alias in the alias map and return the corresponding table.
     * 
     * @param value        alias
     * @param tableToAlias alias map
     * @return the table, or the value itself if it is no alias
     */
    private static String reverseAlias(String value, Hashtable<String, String> tableToAlias)
    {
        String result = value;
        // The map holds tables as keys and aliases as values, so the key of the matching alias is
        // returned, ignoring case. With Contact mapped to co, both "co" and "Contact" give
        // Contact.
        Enumeration e = tableToAlias.keys();
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            if (tableToAlias.get(key).equalsIgnoreCase(value))
            {
              result = key;
              break;
            }
        }
        return result;
    }


    private static boolean matchesTable(String table, Comparison c, Hashtable<String, String> tableToAlias)
    {
        boolean match = false;
        String column = c.left.value;

        // resolve the qualifier of the column to its table
        int p = column.indexOf(".");
        if (p > 0 && reverseAlias(column.substring(0, p), tableToAlias).equalsIgnoreCase(table))
            match = true;
        return match;
    }

    private static boolean markJoinCondition(Comparison c, Hashtable<String, List<FieldDescriptor>> tableDescriptors,
                                                Hashtable<String, String> tableToAlias, ArrayList<JoinClause> joins)
    {
        boolean isJoin = false;

      String oper = c.operator.toUpperCase();
      // Only equality with a column on the right can be a join; parameters never are.
      if (oper.equals("=") && ! c.right.isParameter())
      {
            String column2 = c.right.value;       // Name of the right column

            // strip leading qualifiers until only one remains
            int q1 = column2.indexOf(".");
            int q2 = column2.lastIndexOf(".");
            // The right name is cut down to its last two segments, so x.y.z becomes y.z.
            if (q1 != -1 && q2 != -1)
            {
                while (q1 != q2)
                {
                    column2 = column2.substring(q1 + 1);
                    q1 = column2.indexOf(".");
                    q2 = column2.lastIndexOf(".");
                }
          }

          String column = c.left.value;

            int p1 = column.indexOf(".");
            int p2 = column2.indexOf(".");
            if (p1 > 0 && p2 > 0)
            {
                String table1 = column.substring(0, p1);
                String table2 = column2.substring(0, p2);

          // resolve the qualifiers to table names
                table1 = reverseAlias(table1, tableToAlias);
                table2 = reverseAlias(table2, tableToAlias);
                List<FieldDescriptor> k1 = tableDescriptors.get(table1.toLowerCase());
                List<FieldDescriptor> k2 = tableDescriptors.get(table2.toLowerCase());
                // Both qualifiers must resolve to tables with descriptors. Then the condition is
                // attached to every join clause naming either table, compared case-sensitively.
                if (k1 != null && k2 != null)
                {
          // attach the condition to the joins of either table
                    for (JoinClause join : joins)
                    {
                        if (table1.equals(join.table) || table2.equals(join.table))
                        {
                            join.condition = c;
                            isJoin = true;
                        }
                    }
                 }
            }
      }
      return isJoin;
    }

    /**
     * Splits a column reference into its table or alias qualifier and the column name.
     * In join queries the reference must be of the form (Table|Alias).ColumnName.
     *
     * @param columnName column reference
     * @return qualifier and column name
     * @throws SfsqlException if a join query column is not qualified
     */
    private String[] splitColumnRef(String columnName) throws SfsqlException
    {
        String[] names = new String[0];
        if (columnName != null)
            names = StringUtil.tokenize(columnName, true, ".");

        // Outside join queries any number of parts is accepted. A null reference gives an empty
        // array.
        if ((names.length != 2) && hasJoins)
            throw new SfsqlException("InvalidJoinColumn", "Column references in join queries should be of the form (Table|Alias).ColumnName. The name " + columnName + " is incorrect.");

        return names;
    }

    private String shortenAlias(String alias, int i)
    {
        // Aliases of up to 25 characters are kept. Longer ones become GroupField followed by the
        // index, so the third long alias becomes GroupField3.
        if (alias.length() <= 25)        // Original alias
            return alias;
        else
            return "GroupField" + i;
    }
}
