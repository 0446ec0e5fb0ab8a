/*
 * Starts the Salesforce SOAP server from its data file on a free port, then a DaemonBase whose
 * start options carry only the login server settings. It then queries that daemon with two SQL
 * Server client drivers. Both connections reach the same daemon, and each supplies the user and
 * password through its own login. The checks cover column names and aliases, ordered rows, one
 * prepared statement reused with new parameters, error text matching the direct jdbc:salesforce
 * driver, transaction calls that raise no error, and a wrong password surfacing as INVALID_LOGIN.
 */
package cdata.jdbc.salesforce;

import static org.junit.jupiter.api.Assertions.*;

import VelriLin.DaemonBase;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import salesforce.SalesforceStandIn;

// Real SQL Server clients (jTDS, Microsoft's driver) talk to the daemon, which runs against the Salesforce stand-in.
class DaemonTest {
  /**
   * The first parameter is an employee threshold and the second an industry. ORDER BY Name makes
   * the row lists comparable as lists.
   */
  private static final String PREPARED = "SELECT Name, NumberOfEmployees FROM Account WHERE NumberOfEmployees > ? AND Industry = ? ORDER BY Name";

  /**
   * Turns each row into "name:count", reading column 2 as a long.
   */
  private static List<String> rows(ResultSet rs) throws SQLException {
    List<String> rows = new ArrayList<>();
    while (rs.next()) rows.add(rs.getString(1) + ":" + rs.getLong(2));
    return rows;
  }

  private static List<String> rows(PreparedStatement ps, int staff, String industry) throws SQLException {
    ps.setInt(1, staff);
    ps.setString(2, industry);
    return rows(ps.executeQuery());
  }

  @Test
  void sqlServerClientQueriesThroughDaemon() throws Exception {
    String login = "SecurityToken=TOKEN1;LoginURL=http://127.0.0.1:"
        + new SalesforceStandIn(Path.of("stubs/salesforce/SalesforceData.txt")).start(0) + "/services/Soap/c/33.0";
    // The instance initializer sets licensed directly. Without it the daemon would refuse to
    // start, as SalesforceDriverMainTest shows, because LicenseServer accepts no key.
    DaemonBase daemon = new DaemonBase() {{ licensed = true; }};
    // Port=0 lets the system pick a free port, and getPort reports the port actually bound.
    daemon.start("Port=0;" + login);
    String url = "jdbc:jtds:sqlserver://127.0.0.1:" + daemon.getPort();
    String bad = "SELECT Nothing FROM Account";
    try (Connection c = DriverManager.getConnection(url, "alice@example.com", "s3cret"); Statement st = c.createStatement()) {
      ResultSet rs = st.executeQuery("SELECT Name, NumberOfEmployees AS Staff FROM Account WHERE NumberOfEmployees > 50 ORDER BY Name");
      assertEquals("Name", rs.getMetaData().getColumnName(1));
      assertEquals("Staff", rs.getMetaData().getColumnName(2));
      assertEquals(List.of("Acme:250", "Globex:1200", "Initech:80"), rows(rs));
      // With threshold 10 and Manufacturing, Acme (250) and Umbrella (40) match. Initech (80) is
      // excluded because its industry is different.
      assertEquals(List.of("Acme:250", "Umbrella:40"), rows(c.prepareStatement(PREPARED), 10, "Manufacturing"));
      // Runs the same bad query through the direct driver so both error messages can be compared.
      // The daemon has to pass the message through unchanged.
      String driverMessage = assertThrows(SQLException.class, () -> DriverManager.getConnection(
          "jdbc:salesforce:User=alice@example.com;Password=s3cret;" + login).createStatement().executeQuery(bad)).getMessage();
      assertEquals(driverMessage, assertThrows(SQLException.class, () -> st.executeQuery(bad)).getMessage());
    }
    // Microsoft's driver sends sp_executesql, then sp_prepexec, then sp_execute
    try (Connection c = DriverManager.getConnection("jdbc:sqlserver://127.0.0.1:" + daemon.getPort() + ";encrypt=false", "alice@example.com", "s3cret")) {
      PreparedStatement ps = c.prepareStatement(PREPARED);
      // The same statement is executed three times with different parameters. Threshold 50 drops
      // Umbrella (40), and threshold 100 with Energy leaves only Globex (1200).
      assertEquals(List.of("Acme:250"), rows(ps, 50, "Manufacturing"));
      assertEquals(List.of("Acme:250", "Umbrella:40"), rows(ps, 10, "Manufacturing"));
      assertEquals(List.of("Globex:1200"), rows(ps, 100, "Energy"));
      // These calls only have to complete without an exception.
      c.setAutoCommit(false);
      c.commit();
      c.rollback();
    }
    // The password is checked when connecting, so the failure comes from getConnection itself.
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "alice@example.com", "wrong"));
    assertTrue(e.getMessage().contains("INVALID_LOGIN"), e.getMessage());
  }
}
