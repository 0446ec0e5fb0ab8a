/*
 * Names are lower-cased on both set and get, so "user" and "User" are one option, and a null value
 * is stored as "". initialize throws DriverException on the first problem it finds.
 */
package VelriLin;

import java.util.Hashtable;

/**
 * The options of one connection, by name ignoring case; the last value set for a name wins. An
 * option that was never set reads as "".
 */
public class ConnectionSettings {
  /**
   * The options that initialize requires to parse as an int; a value outside int range also fails.
   */
  private static final String[] NUMERIC = { "FirewallPort", "OAuthSessionExpiresIn", "ProxyPort", "SessionTimeout", "Timeout", "Verbosity" };

  /** The URL the connection was opened with. */
  public String url;
  /** Who opens the connection, such as "JDBC Driver". */
  public final String client;
  private Hashtable<String, String> values = new Hashtable<String, String>();

  public ConnectionSettings(String client) {
    this.client = client;
  }

  public void set(String name, String value) {
    values.put(name.toLowerCase(), value == null ? "" : value);
  }

  public String get(String name) {
    String value = values.get(name.toLowerCase());
    return value == null ? "" : value;
  }

  /**
   * Checks what can be checked before the login: the numeric options are numbers (or empty) and
   * User is given.
   */
  public void initialize() throws DriverException {
    for (String name : NUMERIC) {
      try {
        // Surrounding spaces are allowed: " 30 " passes.
        if (get(name).trim().length() > 0) Integer.parseInt(get(name).trim());
      } catch (NumberFormatException e) {
        throw new DriverException("The " + name + " option must be a number: " + get(name));
      }
    }
    // A User made only of spaces counts as missing.
    if (get("User").trim().length() == 0) throw new DriverException("The User option is required.");
  }
}
