/*
 * Tag that Literal stores to say how its value text is to be read.
 */
package VelriLin;

/**
 * The kind of value a literal holds. Column is a column reference; Param a ? parameter; List an IN list.
 */
public enum LiteralType
{
  Str, Num, Bool, Null, Param, Column, List
}
