/*
 * A binary node of a WHERE condition tree.
 */
package VelriLin;

/**
 * Two conditions joined with AND or OR.
 */
public class CompoundCriteria extends Criteria
{
  public LogicalOperator operator;
  public Criteria left;
  public Criteria right;

  public CompoundCriteria(LogicalOperator operator, Criteria left, Criteria right)
  {
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

  @Override
  public Criteria copy()
  {
    // Both sides are copied recursively, so the new tree shares no Criteria nodes with this one,
    // though its leaves still share their Literals.
    return new CompoundCriteria(operator, left.copy(), right.copy());
  }
}
