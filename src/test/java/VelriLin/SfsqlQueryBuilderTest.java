/*
 * Each test parses SQL with SqlParser and wraps the tree, parameter bindings and table descriptors
 * in a QueryContext. It then reads SOQL fragments from SfsqlQueryBuilder.getProperty under keys
 * such as SFFields, SFCriteria, SFJoinTables and the inner-join flags. A fresh builder is made
 * before every further query within one test.
 */
package VelriLin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** SQL text through SqlParser and SfsqlQueryBuilder to the SOQL parts, as the driver runs it. */
class SfsqlQueryBuilderTest {
  private SfsqlQueryBuilder builder = new SfsqlQueryBuilder();
  private QueryContext context;

  private static FieldDescriptor col(String name, String type, String dstype) {
    return new FieldDescriptor().setAttribute("ColumnName", name).setAttribute("SystemDataType", type)
        .setAttribute("int_dstype", dstype);
  }

  // Descriptors as the driver builds them from describeSObject.
  private void query(String sql, Object... values) throws SfsqlException {
    // The keys are lower-case, while the SQL writes Account, Contact and Opportunity.
    Hashtable<String, List<FieldDescriptor>> tables = new Hashtable<String, List<FieldDescriptor>>();
    Vector<FieldDescriptor> account = new Vector<FieldDescriptor>();
    // On the parent, childtables, childtableRelatedFields and RelationshipNames are comma lists
    // matched by position: Opportunity joins through AccountId as Opportunities, and Contact
    // through AccountId as Contacts.
    account.add(col("Id", "string", "id").setAttribute("childtables", "Opportunity,Contact")
        .setAttribute("childtableRelatedFields", "AccountId,AccountId").setAttribute("RelationshipNames", "Opportunities,Contacts"));
    account.add(col("Name", "string", "string"));
    account.add(col("Industry", "string", "picklist"));
    account.add(col("NumberOfEmployees", "int", "int"));
    account.add(col("SystemModstamp", "datetime", "datetime"));
    account.add(col("IsActive", "boolean", "boolean"));
    tables.put("account", account);
    Vector<FieldDescriptor> contact = new Vector<FieldDescriptor>();
    contact.add(col("Id", "string", "id").setAttribute("childtables", "").setAttribute("RelationshipNames", ""));
    contact.add(col("LastName", "string", "string"));
    // referenceto and relationshipName let a child-to-parent join write parent columns as paths
    // such as Contact.Account.Name.
    contact.add(col("AccountId", "string", "reference").setAttribute("referenceto", "Account").setAttribute("relationshipName", "Account"));
    tables.put("contact", contact);
    Vector<FieldDescriptor> opportunity = new Vector<FieldDescriptor>();
    opportunity.add(col("Id", "string", "id").setAttribute("childtables", "").setAttribute("RelationshipNames", ""));
    opportunity.add(col("AccountId", "string", "reference").setAttribute("referenceto", "Account").setAttribute("relationshipName", "Account"));
    tables.put("opportunity", opportunity);
    Vector<ParamBinding> bindings = new Vector<ParamBinding>();
    for (int i = 0; i < values.length; i++)
      bindings.add(new ParamBinding("@p" + (i + 1), values[i]));
    context = new QueryContext(SqlParser.parse(sql), bindings, tables);
  }

  private String get(String key) throws SfsqlException {
    return builder.getProperty(key, context);
  }

  @Test
  void simpleSelect() throws Exception {
    query("SELECT Id, Name FROM Account WHERE Name = 'Acme' AND NumberOfEmployees > 10 ORDER BY Name DESC");
    assertEquals("Id,Name", get("SFFields"));
    assertEquals("Account", get("SFMainTable"));
    // Each comparison is wrapped in parentheses, and each AND wraps its two sides again.
    assertEquals("((Name = 'Acme') AND (NumberOfEmployees > 10))", get("SFCriteria"));
    assertEquals("Name DESC", get("SFOrderBy"));
  }

  @Test
  void parameterIsQuotedAndEscaped() throws Exception {
    query("SELECT Id FROM Account WHERE Name = ? AND NumberOfEmployees < ?", "O'Brien", 5);
    // A string parameter is quoted with its apostrophe escaped by a backslash, while the number
    // goes in bare.
    assertEquals("((Name = 'O\\'Brien') AND (NumberOfEmployees < 5))", get("SFCriteria"));
  }

  @Test
  void pseudoColumnsAreDropped() throws Exception {
    ConnectionSettings settings = new ConnectionSettings("JDBC Driver");
    settings.set("PseudoColumns", "Foo");
    // Config.instance is shared, so the finally block resets it to null for the other tests.
    Config.instance.use(settings);
    try {
      builder = new SfsqlQueryBuilder();
      query("SELECT Id, Foo FROM Account WHERE Foo = 'x' AND Name = 'y'");
      assertEquals("Id", get("SFFields"));
      // Foo disappears from the field list and its condition is cut from the AND, leaving the
      // other side alone in one pair of parentheses.
      assertEquals("(Name = 'y')", get("SFCriteria"));

      // Also in a join query, whose criteria must start from the stripped where clause.
      builder = new SfsqlQueryBuilder();
      query("SELECT c.LastName FROM Contact c JOIN Account a ON c.AccountId = a.Id WHERE Foo = 1 AND a.Name = 'y'");
      assertEquals("(Contact.Account.Name = 'y')", get("SFCriteria"));
    } finally {
      Config.instance.use(null);
    }
  }

  @Test
  void joinsBothWays() throws Exception {
    query("SELECT c.LastName, a.Name FROM Contact c JOIN Account a ON c.AccountId = a.Id WHERE a.Name LIKE 'A%'");
    // In an inner join from child to parent, Contact stays the main table and parent columns take
    // the relationship path, so C2PInnerJoin is true.
    assertEquals("Contact.LastName,Contact.Account.Name", get("SFFields"));
    assertEquals("(Contact.Account.Name LIKE 'A%')", get("SFCriteria"));
    assertEquals("Contact,Account", get("SFJoinTables"));
    assertEquals("true", get("C2PInnerJoin"));
    assertEquals("false", get("P2CInnerJoin"));

    builder = new SfsqlQueryBuilder();
    query("SELECT a.Name, c.LastName FROM Account a LEFT JOIN Contact c ON a.Id = c.AccountId"
        + " WHERE c.LastName = 'x' AND a.Name = 'y' ORDER BY c.LastName DESC");
    // In a LEFT JOIN from Account to Contact, the child's columns, conditions and ordering move
    // into a subquery over the relationship name Contacts. The main criteria keep only the parent
    // condition, and neither inner-join flag is set.
    assertEquals("Account.Name, ( SELECT Contact.LastName FROM Account.Contacts WHERE Contact.LastName = 'x'"
        + " ORDER BY Contact.LastName DESC ) ", get("SFFields"));
    assertEquals("(Account.Name = 'y')", get("SFCriteria"));
    assertEquals("Account,Contact,Contacts", get("SFJoinTables"));
    assertEquals("false", get("P2CInnerJoin"));
    assertEquals("false", get("C2PInnerJoin"));

    // Two child relations, columns from one: no subquery for the other
    builder = new SfsqlQueryBuilder();
    query("SELECT a.Name, c.LastName FROM Account a JOIN Contact c ON a.Id = c.AccountId JOIN Opportunity o ON a.Id = o.AccountId");
    // Only the child relation used in the select list gets a subquery; Opportunity is joined but
    // contributes nothing.
    assertEquals("Account.Name, ( SELECT Contact.LastName FROM Account.Contacts ) ", get("SFFields"));
  }

  @Test
  void aggregate() throws Exception {
    query("SELECT Industry, COUNT(Id), MAX(NumberOfEmployees) AS most, MIN(CALENDAR_YEAR(SystemModstamp)) FROM Account GROUP BY Industry");
    // An alias follows its aggregate after one space, and an aggregate without an alias is
    // followed by a single trailing space.
    assertEquals("Industry,COUNT(Id) ,MAX(NumberOfEmployees) most,MIN(CALENDAR_YEAR(SystemModstamp)) ", get("SFFields"));
    assertEquals("Industry", get("GroupBy"));
  }

  @Test
  void getDeleted() throws Exception {
    query("GETDELETED FROM Account WHERE SystemModstamp > '2015-01-01' AND SystemModstamp < ?", "2015-02-01 10:30:00");
    assertEquals("Account", get("SFMainTable"));
    // A date without a time is read as midnight, and both bounds are written in ISO form with
    // +00:00.
    assertEquals("2015-01-01T00:00:00+00:00", get("SFGetDeletedStart"));
    assertEquals("2015-02-01T10:30:00+00:00", get("SFGetDeletedEnd"));

    for (String where : new String[] {"SystemModstamp > '2015-01-01' OR SystemModstamp < '2015-02-01'", "Name > 'a'"}) {
      builder = new SfsqlQueryBuilder();
      query("GETDELETED FROM Account WHERE " + where);
      // Only SystemModstamp > and < joined by AND are accepted. An OR or another column gives code
      // InvalidGetDeletedQuery, raised when the start is requested rather than during parsing.
      assertEquals("InvalidGetDeletedQuery", assertThrows(SfsqlException.class, () -> get("SFGetDeletedStart")).getCode());
    }
  }

  @Test
  void inListDropsNullParametersAndQuotesTheRest() throws Exception {
    query("SELECT Id FROM Account WHERE Name IN (?, ?, 'a''b') AND NumberOfEmployees NOT IN (1, ?)", null, "x", 5);
    // The null parameter is dropped from the IN list, and the SQL doubled quote in 'a''b' becomes
    // a backslash escape, while numeric items stay unquoted.
    assertEquals("((Name IN ('x','a\\'b')) AND (NumberOfEmployees NOT IN (1,5)))", get("SFCriteria"));
  }

  @Test
  void valuesTypedByColumn() throws Exception {
    query("SELECT Name n FROM Account WHERE SystemModstamp >= '2015-03-04 05:06:07' AND IsActive = 1"
        + " AND (Name IS NOT NULL OR Name NOT LIKE 'b%') ORDER BY n");
    // Column types decide the form. The datetime literal loses its quotes and becomes ISO with
    // +00:00, and 1 on a boolean column becomes true. IS NOT NULL becomes "!= null ", and NOT LIKE
    // moves NOT in front of the column.
    assertEquals("(((SystemModstamp >= 2015-03-04T05:06:07+00:00) AND (IsActive = true))"
        + " AND ((Name != null ) OR (NOT Name LIKE 'b%')))", get("SFCriteria"));
    // The alias n resolves back to Name, and a missing direction becomes ASC.
    assertEquals("Name ASC", get("SFOrderBy"));
  }

  @Test
  void syntaxErrorNamesWhereItStopped() {
    SfsqlException e = assertThrows(SfsqlException.class, () -> SqlParser.parse("SELECT Name FROM Account WHERE Name NOT = 1"));
    assertEquals("SyntaxError", e.getCode());
    // 40 matches the zero-based offset of the = after NOT, where the parser cannot go on.
    assertTrue(e.getMessage().contains("position 40"), e.getMessage());
  }
}
