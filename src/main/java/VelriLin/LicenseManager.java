/*
 * Builds a node id from machine traits and asks LicenseServer whether a key fits it and a product
 * id. Both check methods report through buf[0] and share isValid. isValid tests the key's length
 * first, so an empty key never reaches the server or the node id code. Because GetMachineKey
 * returns an empty string, checkMachineKey always yields 0 and null, and checkRuntimeKey can pass
 * only through a non-empty rtk.
 */
package VelriLin;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import licensing.LicenseServer;

/**
 * The licence checks. A key counts only when the licence server accepts it for this machine's node
 * id; the server (stubs/licensing) accepts none.
 */
public class LicenseManager {

  /**
   * This machine's node id: a digest of its host name, operating system and network hardware
   * addresses, written as four groups of four hex digits. The same on every run.
   */
  public static String LIC_GETNODEID() throws Exception {
    StringBuilder machine = new StringBuilder(System.getProperty("os.name") + "|" + System.getProperty("os.arch"));
    // A failed host name lookup is swallowed, which leaves the host out of the node id.
    try {
      machine.append('|').append(InetAddress.getLocalHost().getHostName());
    } catch (Exception ex) { }
    List<String> addresses = new ArrayList<String>();
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      byte[] mac = ni.getHardwareAddress();
      // Loopback interfaces and interfaces without a hardware address add nothing.
      if (mac != null && !ni.isLoopback()) addresses.add(hex(mac, mac.length));
    }
    // Sorting makes the id independent of the order in which interfaces are listed.
    Collections.sort(addresses);
    machine.append('|').append(String.join(",", addresses));
    // Only the first 8 digest bytes are kept, giving 16 hex digits: 0123456789ABCDEF becomes
    // 0123-4567-89AB-CDEF.
    String digest = hex(MessageDigest.getInstance("SHA-256").digest(machine.toString().getBytes("UTF-8")), 8);
    return digest.substring(0, 4) + "-" + digest.substring(4, 8) + "-" + digest.substring(8, 12) + "-" + digest.substring(12);
  }

  private static String hex(byte[] bytes, int length) {
    StringBuilder sb = new StringBuilder();
    // Writes two upper-case hex digits for each of the first length bytes.
    for (int i = 0; i < length; i++) sb.append(String.format("%02X", bytes[i]));
    return sb.toString();
  }

  /**
   * The licence key installed on this machine. A key is kept only after the licence server has
   * activated one, which it never does here, so there is none.
   */
  public static String GetMachineKey() {
    return "";
  }

  /**
   * buf[0] becomes 1 when the runtime key rtk (or, without one, the machine key) is valid, else 0.
   */
  public static void checkRuntimeKey(int productId, Class<?> productClass, String rtk, int[] buf) throws Exception {
    String key = (rtk != null && rtk.length() > 0) ? rtk : GetMachineKey();
    // An empty key gives 0 without calling the server.
    buf[0] = isValid(productId, key) ? 1 : 0;
  }

  /**
   * The machine key when it is valid (buf[0] = 1), else null (buf[0] = 0).
   */
  public static String checkMachineKey(int productId, Class<?> productClass, int[] buf) throws Exception {
    String key = GetMachineKey();
    buf[0] = isValid(productId, key) ? 1 : 0;
    return buf[0] > 0 ? key : null;
  }

  private static boolean isValid(int productId, String key) throws Exception {
    return key.length() > 0 && LicenseServer.checkKey(productId, LIC_GETNODEID(), key);
  }
}
