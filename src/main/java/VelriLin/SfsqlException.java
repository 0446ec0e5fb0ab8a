/*
 * Checked exception carrying a kind code beside its message; SalesforceStatement turns it into a
 * DriverException with the message only, dropping the code.
 */
package VelriLin;

/**
 * An error in a query or a script, with a short code that names its kind (for example
 * "InvalidJoin") and a message for the user.
 */
public class SfsqlException extends Exception {
  private String code = "";

  public SfsqlException(String code, String message) {
    super(message);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
