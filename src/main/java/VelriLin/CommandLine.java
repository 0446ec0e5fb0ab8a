/*
 * Filled by CommandLineRunner.parse; hasOption compares exactly, so it must be given the
 * lower-case name without the '-'.
 */
package VelriLin;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed command line: the options given (lower case, without their '-') and the other
 * arguments in their order.
 */
public class CommandLine {
  List<String> options = new ArrayList<String>();
  List<String> arguments = new ArrayList<String>();

  public boolean hasOption(String option) {
    return options.contains(option);
  }
}
