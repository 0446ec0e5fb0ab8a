/*
 * Plain holder of header fields. The 32-bit lengths and counts use long, which holds any unsigned
 * 32-bit value.
 */
package VelriLin;

// The ALL_HEADERS of a request: total length and the first header (a transaction descriptor, or raw data).
public class ExtraDataBlock {
  public long totalLength;
  public long headerLength;
  public int headerType;
  public long transactionDescriptor;
  public long outstandingRequestCount;
  public byte[] headerData;
}
