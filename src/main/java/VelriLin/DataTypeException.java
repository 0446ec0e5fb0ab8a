/*
 * Checked exception that stores an int code, set once by the constructor, beside the standard
 * message.
 */
package VelriLin;

/**
 * A TDS message or value that can't be read or written, with a code that names where it came from.
 */
public class DataTypeException extends Exception {
  private final int code;

  public DataTypeException(int code, String message) {
    super(message);
    this.code = code;
  }
}
