/*
 * Gives a non-null text for an exception, falling back to toString, the class name, when the
 * message is null.
 */
package VelriLin;

// The text of an exception: its message, or its class when it has none.
class ExceptionText {
  static String describe(Exception e) {
    return e.getMessage() != null ? e.getMessage() : e.toString();
  }
}
