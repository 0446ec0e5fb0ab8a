/*
 * Wraps one StringBuilder that a caller reloads with set, then trims or rewrites in place, and
 * finally reads back with result.
 */
package VelriLin;

/**
 * A string edited in place, step by step.
 */
class StringEditor {
  private StringBuilder text = new StringBuilder();

  void set(String value) {
    text.setLength(0);
    text.append(value);
  }

  int lastIndexOf(char c) {
    return text.lastIndexOf(String.valueOf(c));
  }

  // Deletes the characters before pos.
  void deleteBefore(int pos) {
    text.delete(0, pos);
  }

  // Replaces every occurrence of from with to.
  void replace(String from, String to) {
    // Resuming the search at pos + to.length() skips the text just inserted, so replacing "a" with
    // "aa" in "a" ends as "aa" rather than growing on each pass.
    for (int pos = text.indexOf(from); pos >= 0; pos = text.indexOf(from, pos + to.length()))
      text.replace(pos, pos + from.length(), to);
  }

  String result() {
    return text.toString();
  }
}
