/*
 * One shared instance hands out per-thread settings, so code that has no connection at hand can
 * still read them.
 */
package VelriLin;

/**
 * The settings of the connection being made or used, read by name ignoring case. Each thread reads
 * those its connection last put in use; an option that was never set reads as "".
 */
public class Config {
  public static final Config instance = new Config();

  private ThreadLocal<ConnectionSettings> current = new ThreadLocal<ConnectionSettings>();

  /**
   * Must be called on the thread that later reads the settings; every other thread keeps its own.
   */
  public void use(ConnectionSettings settings) {
    current.set(settings);
  }

  public String getString(String name) {
    ConnectionSettings settings = current.get();
    return settings == null ? "" : settings.get(name);
  }
}
