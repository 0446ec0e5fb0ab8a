/*
 * Plain holder whose typeInfo reuses column metadata to describe the parameter's type.
 */
package VelriLin;

// A parameter description: user type, flags, type and name.
public class ParameterEntry {
  public long userType;
  public short flags;
  public ColumnMetaData typeInfo;
  public String name;
}
