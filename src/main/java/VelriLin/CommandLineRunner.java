/*
 * parse splits raw arguments into options and settings, and run joins the settings back into one
 * string, starts the given daemon with it, and prints the port it listens on.
 */
package VelriLin;

/**
 * Reads the command line and runs a daemon with the settings written on it.
 */
public class CommandLineRunner {
  public static final String GET_NODE_ID = "getnodeid";
  public static final String VERSION = "version";
  public static final String INSTALL_LICENSE = "installlicense";

  /**
   * An argument starting with '-' is an option and must be one of the three above; the others
   * are the daemon's settings.
   */
  public static CommandLine parse(String[] args) throws Exception {
    CommandLine line = new CommandLine();
    for (String arg : args) {
      // Anything not starting with '-', such as "Port=1500", is kept as a setting, in the order
      // given.
      if (!arg.startsWith("-")) {
        line.arguments.add(arg);
        continue;
      }
      // Options are matched without regard to case, so -Version and -VERSION both give "version".
      String option = arg.substring(1).toLowerCase();
      if (!option.equals(GET_NODE_ID) && !option.equals(VERSION) && !option.equals(INSTALL_LICENSE)) {
        throw new Exception("Unknown option " + arg + ". The options are -getnodeid, -version and -installlicense.");
      }
      line.options.add(option);
    }
    return line;
  }

  /**
   * The settings reach the daemon as one "Key=value;..." string, the arguments joined by ';'.
   * Once started, the daemon serves until the process ends.
   */
  public static void run(DaemonBase daemon, CommandLine commandLine, String title) throws Exception {
    // For example, the arguments "Port=1500" and "User=x" reach start as "Port=1500;User=x"; an
    // argument that itself holds ';' splits into more entries.
    daemon.start(String.join(";", commandLine.arguments));
    // getPort reports the port actually bound, which differs from the setting when Port=0.
    System.out.println(title + " is listening on port " + daemon.getPort() + ".");
  }
}
