/*
 * Plain name and value pair; the value may be any object, including null.
 */
package VelriLin;

/**
 * The value bound to a parameter of a query, by the parameter's name.
 */
public class ParamBinding
{
  public String name;
  public Object value;

  public ParamBinding(String name, Object value)
  {
    this.name = name;
    this.value = value;
  }
}
