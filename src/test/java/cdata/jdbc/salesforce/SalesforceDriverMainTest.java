/*
 * Runs SalesforceDriverMain in a separate JVM that shares the test's class path. Each run feeds
 * the process fixed standard input, then collects the combined output and the exit code. The tests
 * check the version text, that the node id is stable across runs, that licence installation is
 * refused, and that the daemon will not start unlicensed.
 */
package cdata.jdbc.salesforce;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

// Runs the main class in a child java process, as a user runs the jar.
class SalesforceDriverMainTest {
  /**
   * Holds the exit code of the last run call, so each assertion on it must come right after the
   * run it belongs to.
   */
  int exit;

  String run(String input, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), SalesforceDriverMain.class.getName()));
    cmd.addAll(List.of(args));
    // Merging stderr into stdout puts error text in the returned string.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    // Closing stdin gives the prompts end of input after the supplied lines, so a missing answer
    // cannot leave the process waiting.
    p.getOutputStream().close();
    assertTrue(p.waitFor(30, TimeUnit.SECONDS), "the program did not end");
    exit = p.exitValue();
    return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void versionAndNodeId() throws Exception {
    assertTrue(run("", "-version").contains("Acme JDBC Driver for Salesforce 2015 (Build: 15.0.5816.0)"));
    assertEquals(0, exit);
    String id = run("", "-getnodeid").trim();
    // The expected form is four groups of four upper-case hex digits joined by dashes. A second
    // run must return the same id.
    assertTrue(id.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"), id);
    assertEquals(id, run("", "-getnodeid").trim());
  }

  @Test
  void installLicenseIsRefused() throws Exception {
    String out = run("Ann\nann@example.com\nKEY-1\n", "-installlicense");
    // The prompts end without a newline, and the answers come from the pipe rather than an echoing
    // terminal, so all prompts and the error appear on one line.
    assertTrue(out.startsWith("Name: Email: Product Key: Error: The license server refused"), out);
    assertTrue(out.contains("the key KEY-1 is not valid"), out);
    assertEquals(255, exit);
    // The second line, the Email answer, is left empty.
    out = run("Ann\n\nKEY-1\n", "-installlicense");
    assertTrue(out.contains("Error: No answer to \"Email\""), out);
    assertEquals(255, exit);
  }

  @Test
  void daemonRefusesWithoutLicense() throws Exception {
    String out = run("", "Port=0");
    assertTrue(out.startsWith("Error: Acme JDBC Driver For Salesforce 2015 is not licensed"), out);
    assertTrue(out.contains("-installlicense"), out);
    assertEquals(255, exit);
    // Called inside this test JVM, where no licence is installed, so it is expected to return the
    // empty string.
    assertEquals("", SalesforceDriver.getRTK());
  }
}
