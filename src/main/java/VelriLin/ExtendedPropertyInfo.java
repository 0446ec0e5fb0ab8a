/*
 * Plain holder for a parsed request: its headers, type and payload, with an optional isolation
 * level, name and flags.
 */
package VelriLin;

// A transaction manager request.
public class ExtendedPropertyInfo {
  public ExtraDataBlock headers;
  public short requestType;
  public byte[] data;
  public byte isolationLevel;
  public String name;
  public byte flags;
}
