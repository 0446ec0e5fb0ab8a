/*
 * Builds a driver URL that logs in at the local port given as the first argument, runs the second
 * argument or a default join query through DriverManager, and prints the column labels and then
 * each row, cells separated by " | ".
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

/**
 * Opens a connection to the Salesforce stand-in through DriverManager and prints the rows of a query.
 * Run (after mvn package, with the stand-in started on PORT):
 *   java -cp target/salesforce-jdbc-15.0.5816.jar examples/Example.java PORT ["SELECT ..."]
 */
public class Example {
  public static void main(String[] args) throws Exception {
    String url = "jdbc:salesforce:User=alice@example.com;Password=s3cret;SecurityToken=TOKEN1;LoginURL=http://127.0.0.1:" + args[0]
        + "/services/Soap/c/33.0";
    // Without a second argument, the query joins Contact to Account and sorts by last name, with
    // the account name labelled Account.
    String sql = args.length > 1 ? args[1] : "SELECT c.FirstName, c.LastName, a.Name AS Account FROM Contact c JOIN Account a ON c.AccountId = a.Id ORDER BY c.LastName";
    // The connection and the result set both close when the block ends, even when the query
    // throws.
    try (Connection connection = DriverManager.getConnection(url); ResultSet rs = connection.createStatement().executeQuery(sql)) {
      ResultSetMetaData meta = rs.getMetaData();
      StringBuilder line = new StringBuilder();
      // Labels rather than names, so the AS alias shows as Account in the header line.
      for (int i = 1; i <= meta.getColumnCount(); i++) line.append(i > 1 ? " | " : "").append(meta.getColumnLabel(i));
      System.out.println(line);
      while (rs.next()) {
        // The builder is reused from the header line, so it is emptied before each row.
        line.setLength(0);
        // getString gives null for an SQL NULL, which append writes as the text null.
        for (int i = 1; i <= meta.getColumnCount(); i++) line.append(i > 1 ? " | " : "").append(rs.getString(i));
        System.out.println(line);
      }
    }
  }
}
