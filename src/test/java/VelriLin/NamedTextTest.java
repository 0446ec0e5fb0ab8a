/*
 * Checks that appendText joins pieces with one space, adding no leading space after the empty
 * starting text, and that matchesName ignores case but needs the whole name.
 */
package VelriLin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NamedTextTest {

  @Test
  void appendsTextAndMatchesNameIgnoringCase() {
    NamedText named = new NamedText("Subject", "");
    named.appendText("Hello");
    named.appendText("world");
    assertEquals("Hello world", named.getText());
    assertTrue(named.matchesName("SUBJECT"));
    assertFalse(named.matchesName("Subjects"));
  }
}
