/*
 * Two-value tag for compound conditions: either both sides must hold, or either one.
 */
package VelriLin;

/**
 * The operator joining the two sides of a compound condition.
 */
public enum LogicalOperator
{
  And, Or
}
