/*
 * Runs the driver through DriverManager against the Salesforce SOAP server, which is started once
 * for all tests and listens on a free port. Each test builds on the shared url, often appending
 * options that override earlier ones. The tests then check returned rows, column labels, types or
 * error messages. The rows helpers flatten a result set into "a|b" strings, which makes expected
 * results plain lists.
 */
package cdata.jdbc.salesforce;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import salesforce.SalesforceStandIn;

/** The driver through DriverManager, against the Salesforce stand-in. */
class SalesforceDriverTest {
  private static SalesforceStandIn standIn;
  private static String url;

  @BeforeAll
  static void start() throws Exception {
    standIn = new SalesforceStandIn(Path.of("stubs/salesforce/SalesforceData.txt"));
    // The security token and login URL ride in the URL, and the login URL points at the local
    // server's SOAP path.
    url = "jdbc:salesforce:User=alice@example.com;Password=s3cret;SecurityToken=TOKEN1;LoginURL=http://127.0.0.1:" + standIn.start(0)
        + "/services/Soap/c/33.0";
  }

  @AfterAll
  static void stop() {
    standIn.stop();
  }

  /**
   * Appends options to the shared url, which relies on a later option overriding an earlier one,
   * as with Password=wrong. The connection is closed before the caller sees the rows.
   */
  private static List<String> rows(String options, String sql) throws SQLException {
    try (Connection c = DriverManager.getConnection(url + options)) {
      return rows(c.createStatement().executeQuery(sql));
    }
  }

  private static List<String> rows(ResultSet rs) throws SQLException {
    List<String> rows = new ArrayList<String>();
    while (rs.next()) {
      StringBuilder row = new StringBuilder();
      // A SQL null arrives as null from getString and is appended as the text "null", which is why
      // expected rows contain "null".
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.append(i > 1 ? "|" : "").append(rs.getString(i));
      rows.add(row.toString());
    }
    return rows;
  }

  private static String error(String options, String sql) {
    // Returns the message of the SQLException, so callers can check it with equals or a prefix.
    return assertThrows(SQLException.class, () -> rows(options, sql)).getMessage();
  }

  @Test
  void connectsThroughDriverManager() throws Exception {
    try (Connection c = DriverManager.getConnection(url)) {
      assertFalse(c.isClosed());
    }
    // The Salesforce fault code leads the message, which shows the server's fault text reaches the
    // caller.
    assertTrue(error(";Password=wrong", "SELECT Id FROM Account").startsWith("INVALID_LOGIN: Invalid username, password"));
    // A URL the driver does not claim gives null rather than an exception, so DriverManager can
    // try other drivers.
    assertNull(new SalesforceDriver().connect("jdbc:mysql://localhost/db", new Properties()));
    // An empty User= overrides the user in the shared url, and the check fails before any query
    // runs.
    assertEquals("The User option is required.", error(";User=", ""));
    assertEquals("The Timeout option must be a number: soon", error(";Timeout=soon", ""));
  }

  @Test
  void claimsItsUrlsAndReportsItsOptions() throws Exception {
    SalesforceDriver driver = new SalesforceDriver();
    // Prefixes match without regard to case. A "//" or "\" after the prefix is rejected.
    assertTrue(driver.acceptsURL("JDBC:CDATA:SALESFORCE:User=a"));
    assertTrue(driver.acceptsURL("jdbc:rssbus:salesforce:"));
    assertTrue(driver.acceptsURL("jdbc:salesforce:User=a"));
    assertFalse(driver.acceptsURL("jdbc:salesforce://host"));
    assertFalse(driver.acceptsURL("jdbc:salesforce:\\path"));
    assertFalse(driver.acceptsURL(null));
    Properties info = new Properties();
    info.setProperty("user", "bob");
    info.setProperty("timeout", "30");
    List<String> names = new ArrayList<String>();
    for (DriverPropertyInfo p : driver.getPropertyInfo("jdbc:salesforce:Timeout=5;verbosity=3", info)) names.add(p.name + "=" + p.value);
    assertTrue(names.contains("user =bob"));
    // The value in the URL (5) wins over the Properties value (30), and neither 30 nor 60 appears
    // in the list.
    assertTrue(names.contains("timeout=5") && !names.contains("timeout=30") && !names.contains("timeout=60"));
    assertTrue(names.contains("verbosity=3"));
    // Options that are not given still appear with a value, here the login URL.
    assertTrue(names.contains("loginurl=https://login.salesforce.com/services/Soap/c/33.0"));
    List<String> sorted = new ArrayList<String>(names);
    sorted.sort(null);
    // The reported options must already be in sorted order.
    assertEquals(sorted, names);
  }

  @Test
  void selectWithWhereAndOrderBy() throws Exception {
    try (Connection c = DriverManager.getConnection(url)) {
      ResultSet rs = c.createStatement().executeQuery(
          "SELECT Name AS Company, NumberOfEmployees FROM Account WHERE Industry = 'Manufacturing' OR NumberOfEmployees > 1000 ORDER BY NumberOfEmployees DESC");
      assertEquals("Company", rs.getMetaData().getColumnLabel(1));
      assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(2));
      // The OR admits Globex on employees (1200) and Acme and Umbrella on industry. Initech
      // (Technology, 80) matches neither condition.
      assertEquals(List.of("Globex|1200", "Acme|250", "Umbrella|40"), rows(rs));
    }
  }

  @Test
  void preparedStatementBindsParameters() throws Exception {
    try (Connection c = DriverManager.getConnection(url)) {
      PreparedStatement ps = c.prepareStatement("SELECT LastName FROM Contact WHERE AccountId = ? ORDER BY LastName");
      // The same statement is re-executed with a new value. Each execution must reflect only the
      // current binding.
      ps.setString(1, "001000000000001AAA");
      assertEquals(List.of("Jones", "Smith"), rows(ps.executeQuery()));
      ps.setString(1, "001000000000002AAA");
      assertEquals(List.of("White"), rows(ps.executeQuery()));
      // Setting parameter 2 with setObject must behave like a string binding. Acme is excluded by
      // its 250 employees and Initech by the != condition.
      ps = c.prepareStatement("SELECT Name FROM Account WHERE NumberOfEmployees < ? AND Name != ? ORDER BY Name");
      ps.setInt(1, 100);
      ps.setObject(2, "Initech");
      assertEquals(List.of("Umbrella"), rows(ps.executeQuery()));
    }
  }

  @Test
  void joinsBothWaysInnerAndLeft() throws Exception {
    String toParent = "SELECT c.LastName, a.Name FROM Contact c %s Account a ON c.AccountId = a.Id ORDER BY c.LastName";
    // The inner join drops Black, who has no account, while the left join keeps Black with a null
    // name.
    assertEquals(List.of("Brown|Initech", "Jones|Acme", "Smith|Acme", "White|Globex"), rows("", String.format(toParent, "JOIN")));
    assertEquals(List.of("Black|null", "Brown|Initech", "Jones|Acme", "Smith|Acme", "White|Globex"), rows("", String.format(toParent, "LEFT JOIN")));
    String grouped = "SELECT a.Name, COUNT(c.Id) AS N FROM Contact c %s Account a ON c.AccountId = a.Id GROUP BY a.Name";
    assertEquals(List.of("Acme|2", "Globex|1", "Initech|1"), rows("", String.format(grouped, "JOIN")));
    // Under the left join, Black's missing account forms its own group with a null name and a
    // count of 1.
    assertTrue(rows("", String.format(grouped, "LEFT JOIN")).contains("null|1"));
    String toChild = "SELECT a.Name, c.LastName FROM Account a %s Contact c ON a.Id = c.AccountId ORDER BY a.Name";
    List<String> inner = rows("", String.format(toChild, "INNER JOIN"));
    // Only a.Name is sorted, so the expected Smith-before-Jones order for Acme depends on the
    // order ties come out in.
    assertEquals(List.of("Acme|Smith", "Acme|Jones", "Globex|White", "Initech|Brown"), inner);
    List<String> left = rows("", String.format(toChild, "LEFT OUTER JOIN"));
    assertEquals(inner, left.subList(0, 4));
    // Umbrella has no contacts, so it appears only in the outer join, once, with a null last name.
    assertEquals(List.of("Umbrella|null"), left.subList(4, 5));
  }

  @Test
  void groupByWithCount() throws Exception {
    try (Connection c = DriverManager.getConnection(url)) {
      ResultSet rs = c.createStatement().executeQuery("SELECT Industry, COUNT(Id) AS Accounts, MAX(NumberOfEmployees) FROM Account GROUP BY Industry ORDER BY Industry");
      assertEquals("Accounts", rs.getMetaData().getColumnLabel(2));
      // A column without an alias is labelled with its expression text.
      assertEquals("MAX(NumberOfEmployees)", rs.getMetaData().getColumnLabel(3));
      // Manufacturing holds Acme and Umbrella, giving a count of 2 and a maximum of 250.
      assertEquals(List.of("Energy|1|1200", "Manufacturing|2|250", "Technology|1|80"), rows(rs));
    }
  }

  @Test
  void getDeletedInRange() throws Exception {
    try (Connection c = DriverManager.getConnection(url)) {
      ResultSet rs = c.createStatement().executeQuery(
          "GETDELETED FROM Account WHERE SystemModstamp > '2015-03-01T00:00:00Z' AND SystemModstamp < '2015-03-10T00:00:00Z'");
      assertTrue(rs.next());
      assertEquals("001000000000009AAA", rs.getString("Id"));
      assertEquals("2015-03-02T09:30:00Z", rs.getTimestamp("DeletedDate").toInstant().toString());
      assertFalse(rs.next());
    }
  }

  @Test
  void pseudoColumnsReachTheBuilder() throws Exception {
    String sql = "SELECT Name, Region FROM Account WHERE Region = 'EU' AND Name = 'Acme'";
    // With the PseudoColumns option, Region is accepted and Acme comes back even though its Region
    // is null, so the Region condition does not filter the rows. Without the option, the unknown
    // column's INVALID_FIELD fault is what the caller sees.
    assertEquals(List.of("Acme|null"), rows(";PseudoColumns=Region", sql));
    assertTrue(error("", sql).startsWith("INVALID_FIELD: No such column 'Region'"));
  }
}
