/*
 * A plain holder with public fields and no behaviour.
 */
package VelriLin;

// A parameter of an RPC request: name, status flags, type and value.
public class ColumnInfo {
  public String name;
  public byte statusFlags;
  public ColumnMetaData typeInfo;
  public Object value;
}
