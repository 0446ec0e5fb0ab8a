/*
 * Pairs a header with its payload; data stays null until set.
 */
package VelriLin;

// A TDS packet: its header and the data after it.
public class PacketMessage {
  public PacketHeader header;
  public byte[] data;

  public PacketMessage(PacketHeader header) {
    this.header = header;
  }
}
