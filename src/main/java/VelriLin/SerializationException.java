/*
 * Unchecked, so readEnd can throw it without declaring it.
 */
package VelriLin;

// A record that can't be written or read back.
class SerializationException extends RuntimeException {
  SerializationException(String message) {
    super(message);
  }
}
