/*
 * Holds one parsed select item; SqlParser sets kind to Constant for literals and sets alias and
 * label together when an alias follows.
 */
package VelriLin;

/**
 * One item of the select list. The label is the alias when there is one, else the text as written.
 */
public class SelectField
{
  public String name;
  public String alias;
  public String label;
  public FieldKind kind = FieldKind.Column;

  public SelectField(String name)
  {
    this.name = name;
    this.label = name;
  }
}
