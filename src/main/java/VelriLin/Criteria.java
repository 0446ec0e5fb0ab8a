/*
 * Subclasses implement copy to duplicate a condition tree.
 */
package VelriLin;

/**
 * A condition of a WHERE clause: a Comparison or a CompoundCriteria.
 */
public abstract class Criteria
{
  public abstract Criteria copy();
}
