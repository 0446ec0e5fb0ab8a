/*
 * Puts the settings in use for the current thread, then returns a dynamic Connection proxy whose
 * every call goes to one SalesforceConnection handler.
 */
package VelriLin;

import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * Turns checked settings into a live connection: logs in to Salesforce (see SalesforceConnection).
 */
public class ConnectionFactory {
  public static Connection create(ConnectionSettings settings) throws DriverException {
    Config.instance.use(settings);
    return (Connection) Proxy.newProxyInstance(ConnectionFactory.class.getClassLoader(), new Class<?>[] { Connection.class },
        new SalesforceConnection(settings));
  }
}
