/*
 * Builds the message texts that the driver's exceptions carry. Each method only joins its
 * arguments into one sentence.
 */
package VelriLin;

// Messages of the TDS protocol's errors.
class ErrorMessages {
  /**
   * This gives the same text as unsupportedType.
   */
  static String getMessage(String type) {
    return "Unsupported data type: " + type;
  }

  static String getMessage(int length, String type) {
    return "Invalid length " + length + " for " + type;
  }

  static String unsupportedType(String type) {
    return "Unsupported data type: " + type;
  }

  static String unknownType(byte type) {
    // Masking with 0xFF prints the byte unsigned, so a type byte of -1 shows as 0xff, not
    // 0xffffffff.
    return "Unknown data type: 0x" + Integer.toHexString(type & 0xFF);
  }

  static String unknownOption(byte option) {
    return "Unknown PRELOGIN option: " + option;
  }

  static String unsupportedBelowVersion(String action, String version) {
    // action and version are inserted just as given.
    return "Can't " + action + " in TDS version " + version;
  }

  static String unknownRequestType(short type) {
    return "Unknown transaction manager request type: " + type;
  }

  static String invalidScale(String types) {
    return "Invalid scale for " + types;
  }
}
