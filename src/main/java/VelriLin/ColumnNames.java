/*
 * Static name matching that keeps no state.
 */
package VelriLin;

/**
 * Matches the column names of descriptors with the names written in a query.
 */
public class ColumnNames
{
  /**
   * Whether the reference names the column, ignoring case and any qualifier (a.Name names Name).
   */
  public static boolean matches(String columnName, String reference)
  {
    // For "a.b.Name" only "Name" is compared; a reference with no dot is compared whole.
    return columnName.equalsIgnoreCase(reference.substring(reference.lastIndexOf('.') + 1));
  }
}
