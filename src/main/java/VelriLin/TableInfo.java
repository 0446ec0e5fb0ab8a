/*
 * Public fields with no logic or defaults: the optional parts stay null or zero until assigned.
 */
package VelriLin;

// An RPC request: the procedure (by id, or by name) and its parameters.
public class TableInfo {
  public ExtraDataBlock headers;
  public short procId;
  public String procName;
  public short optionFlags;
  public ColumnInfo[] parameters;
}
