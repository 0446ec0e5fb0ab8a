/*
 * A leaf condition holding two Literals and an operator string in public fields.
 */
package VelriLin;

/**
 * A column compared with a value: =, !=, <, <=, >, >=, LIKE, NOT LIKE, IN, NOT IN, IS or IS NOT
 * (the last two with null).
 */
public class Comparison extends Criteria
{
  public Literal left;
  public String operator;
  public Literal right;

  public Comparison(Literal left, String operator, Literal right)
  {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  @Override
  public Criteria copy()
  {
    // The copy is a new node that shares the same Literal objects, so changing a Literal affects
    // both nodes.
    return new Comparison(left, operator, right);
  }
}
