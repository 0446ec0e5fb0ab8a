/*
 * Three-way tag on select fields. FunctionField sets Formula, and fieldArguments skips Constant.
 */
package VelriLin;

/**
 * What a select-list item is: a column, a constant value, or a function call.
 */
public enum FieldKind
{
  Column, Constant, Formula
}
