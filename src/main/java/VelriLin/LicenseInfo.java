/*
 * Turns a machine key into a phrase for messages, judging only whether a key is present.
 */
package VelriLin;

public class LicenseInfo {

  /**
   * Describes the licence a machine key stands for, for the user's messages. Only the licence
   * server can say whether a key is valid.
   */
  public static String LIC_TYPE_OF_LICENSE(String machineKey) {
    // Null and empty both count as no key.
    if (machineKey == null || machineKey.length() == 0) return "no license";
    return "an unverified license key";
  }
}
