/*
 * Plain holder for parsed option values. The byte arrays start zero-filled at fixed sizes of 16,
 * 20 and 32 bytes.
 */
package VelriLin;

// The options of a client's PRELOGIN message.
public class EnvChangeInfo {
  public int version;
  public short subBuild;
  public byte encryption;
  public String instanceName;
  public int threadId;
  public byte mars;
  public byte[] connectionId = new byte[16];
  public byte[] activityId = new byte[20];
  public byte fedAuthRequired;
  public byte[] nonce = new byte[32];
}
