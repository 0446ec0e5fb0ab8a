/*
 * An operand of a condition tagged with its LiteralType; isParameter tells ? placeholders apart
 * from fixed values.
 */
package VelriLin;

/**
 * One operand of a condition. A string keeps its text without quotes; a parameter holds its name.
 */
public class Literal
{
  public String value;
  public LiteralType type;

  public Literal(String value, LiteralType type)
  {
    this.value = value;
    this.type = type;
  }

  public boolean isParameter()
  {
    return type == LiteralType.Param;
  }
}
