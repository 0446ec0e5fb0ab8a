package cdata.jdbc.salesforce;

import static org.junit.jupiter.api.Assertions.*;

import VelriLin.DaemonBase;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import salesforce.SalesforceStandIn;

// A real SQL Server client (jTDS) talks to the daemon, which runs against the Salesforce stand-in.
class DaemonTest {

  @Test
  void sqlServerClientQueriesThroughDaemon() throws Exception {
    String login = "SecurityToken=TOKEN1;LoginURL=http://127.0.0.1:"
        + new SalesforceStandIn(Path.of("stubs/salesforce/SalesforceData.txt")).start(0) + "/services/Soap/c/33.0";
    DaemonBase daemon = new DaemonBase() {{ licensed = true; }};
    daemon.start("Port=0;" + login);
    String url = "jdbc:jtds:sqlserver://127.0.0.1:" + daemon.getPort();
    String bad = "SELECT Nothing FROM Account";
    try (Connection c = DriverManager.getConnection(url, "alice@example.com", "s3cret"); Statement st = c.createStatement()) {
      ResultSet rs = st.executeQuery("SELECT Name, NumberOfEmployees AS Staff FROM Account WHERE NumberOfEmployees > 50 ORDER BY Name");
      assertEquals("Name", rs.getMetaData().getColumnName(1));
      assertEquals("Staff", rs.getMetaData().getColumnName(2));
      List<String> rows = new ArrayList<>();
      while (rs.next()) rows.add(rs.getString(1) + ":" + rs.getLong(2));
      assertEquals(List.of("Acme:250", "Globex:1200", "Initech:80"), rows);
      String driverMessage = assertThrows(SQLException.class, () -> DriverManager.getConnection(
          "jdbc:salesforce:User=alice@example.com;Password=s3cret;" + login).createStatement().executeQuery(bad)).getMessage();
      assertEquals(driverMessage, assertThrows(SQLException.class, () -> st.executeQuery(bad)).getMessage());
    }
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "alice@example.com", "wrong"));
    assertTrue(e.getMessage().contains("INVALID_LOGIN"), e.getMessage());
  }
}
