/*
 * Carries only a message, so the SQL state and vendor code stay at SQLException's defaults.
 */
package VelriLin;

import java.sql.SQLException;

/**
 * An error of the driver, given to JDBC callers as an SQLException with the message.
 */
public class DriverException extends SQLException {
  public DriverException(String message) {
    super(message);
  }
}
