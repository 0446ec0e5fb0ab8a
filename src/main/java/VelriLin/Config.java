package VelriLin;

import java.util.Hashtable;

/**
 * The settings of the connection being made, read by name ignoring case. An option that was never
 * set reads as "".
 */
public class Config {
  public static final Config instance = new Config();

  private Hashtable<String, String> values = new Hashtable<String, String>();

  public String getString(String name) {
    String value = values.get(name.toLowerCase());
    return value == null ? "" : value;
  }
}
