/*
 * Plain data with no logic; both fields stay null until assigned.
 */
package VelriLin;

// A SQL batch: its headers and its text.
public class TokenHeader {
  public ExtraDataBlock headers;
  public String sqlText;
}
