/*
 * A mutable holder filled field by field, as DaemonBase does for a return value.
 */
package VelriLin;

// The TYPE_INFO of a column or parameter: type code, maximum length, precision, scale and collation.
public class ColumnMetaData {
  public byte type;
  public long maxLength;
  public short precision;
  public short scale;
  public CollationInfo collation;
}
