/*
 * An unchecked exception, so it can pass through methods such as ContentListener.onContent that
 * declare none.
 */
package VelriLin;

/**
 * An error while writing out a part, with a number that names its kind and a message for the user.
 */
public class ConversionException extends RuntimeException {
  private int code = 0;

  public ConversionException(int code, String message) {
    super(message);
    this.code = code;
  }

  // The message of an exception, or its class name when it has none.
  public static String describe(Throwable e) {
    // Never returns null: a NullPointerException without a message gives
    // "java.lang.NullPointerException".
    return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
  }
}
