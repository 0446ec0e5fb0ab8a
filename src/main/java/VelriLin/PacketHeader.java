/*
 * Plain holder of the header's fields as read, with no checks on their ranges.
 */
package VelriLin;

// The eight-byte header of a TDS packet.
public class PacketHeader {
  public short type;
  public short status;
  public int length;
  public int spid;
  public short packetId;
  public byte window;
}
