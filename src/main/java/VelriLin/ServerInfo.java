/*
 * Holds the LOGIN7 fields as plain public fields with no behaviour; clientLcid and clientId start
 * as zeroed arrays of four and six bytes, while sspi stays null until set.
 */
package VelriLin;

// A client's LOGIN7 record (tdsVersion as the client's four bytes read little-endian).
public class ServerInfo {
  public long length;
  public int tdsVersion;
  public long packetSize;
  public long clientProgramVersion;
  public long clientProcessId;
  public long connectionId;
  public byte optionFlags1;
  public byte optionFlags2;
  public byte typeFlags;
  public byte optionFlags3;
  public int clientTimeZone;
  public byte[] clientLcid = new byte[4];
  public String hostName;
  public String userName;
  public String password;
  public String appName;
  public String serverName;
  public String clientInterfaceName;
  public String language;
  public String database;
  public byte[] clientId = new byte[6];
  public byte[] sspi;
  public String attachDbFile;
  public String changePassword;
  public long sspiLength;
}
