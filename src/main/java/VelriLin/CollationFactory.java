/*
 * A single factory method that wraps any collation value without checking or decoding it.
 */
package VelriLin;

/**
 * Makes the collation for a value as readCollation reads it: the four bytes of LCID, flags and
 * version, shifted left by eight, or the sort id. For example 0xD0040934L is
 * SQL_Latin1_General_CP1_CI_AS. Single-byte text is windows-1252 in every collation.
 */
public class CollationFactory {
  public static CollationInfo fromValue(long value) {
    return new CollationInfo(value, Charsets.DEFAULT);
  }
}
