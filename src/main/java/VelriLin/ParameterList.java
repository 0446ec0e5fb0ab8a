/*
 * Wraps the array of parameter entries, which the field calls columns.
 */
package VelriLin;

// A list of parameter descriptions.
public class ParameterList {
  public ParameterEntry[] columns;
}
