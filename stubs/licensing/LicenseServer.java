package licensing;

/**
 * Stands in for the vendor's licence server, which can't be had here. The real server activates a
 * product on a machine (node id) and vouches for licence keys; this stand-in refuses every
 * activation and every key, so no licence can ever be installed or pass a check through it.
 */
public class LicenseServer {

  /**
   * Asks for an activation of product on the machine nodeId for the given user and key. Always
   * refused: the exception carries the reason.
   */
  public static void activate(String product, String nodeId, String name, String email, String key) throws Exception {
    throw new Exception("The license server refused to activate " + product + " for " + name + " <" + email
        + "> on node " + nodeId + ": the key " + key + " is not valid.");
  }

  /**
   * Whether key is a valid licence of product productId on the machine nodeId. Never.
   */
  public static boolean checkKey(int productId, String nodeId, String key) {
    return false;
  }
}
