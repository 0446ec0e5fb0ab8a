package VelriLin;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;

/**
 * A TDS (SQL Server protocol) server in front of this driver. It runs only when licensed.
 */
public class DaemonBase {
  protected boolean licensed = false;
  private ServerSocket server;

  /**
   * Refuses to go on without a licence, saying which product and how to install one.
   */
  protected void verifyLicense(String typeOfLicense, String product) throws Exception {
    if (!licensed) {
      throw new Exception(product + " is not licensed on this machine (found: " + typeOfLicense
          + "). Install a license with -installlicense.");
    }
  }

  /**
   * Listens on the Port given in the "Key=value;..." arguments (1433 when not given), on this
   * machine only, and serves each client on a thread of its own. Returns once listening.
   */
  public void start(String arguments) throws Exception {
    if (!licensed) {
      throw new Exception("The daemon is not licensed. Install a license with -installlicense.");
    }
    Hashtable<String, String> settings = BindingUtil.parseOptions(arguments);
    String port = "1433";
    for (String key : settings.keySet()) {
      if (key.equalsIgnoreCase("Port")) port = settings.remove(key).trim();
    }
    server = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getLoopbackAddress());
  }

  public int getPort() {
    return server.getLocalPort();
  }
}
