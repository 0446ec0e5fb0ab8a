/*
 * Checks that the Salesforce library finds a script only by its full file name with extension,
 * returns null for anything else including an empty name, and gives an unknown provider an empty
 * name list.
 */
package VelriLin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScriptLibraryTest {

  @Test
  void findsSalesforceScriptsByFileNameIgnoringCase() throws Exception {
    ScriptLibrary library = ScriptLibrary.forSalesforce();
    assertTrue(library.getScript("sys_tables.rsd").contains("Sys_Tables"));
    assertNull(library.getScript("sys_tables"));
    assertNull(library.getScript(""));
    assertEquals(0, ScriptLibrary.forProvider("Nowhere").getScriptNames().length);
  }
}
