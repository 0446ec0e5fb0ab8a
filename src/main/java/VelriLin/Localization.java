/*
 * Keeps one static language code, en until setLanguage replaces it for every caller.
 */
package VelriLin;

/**
 * The language of the driver's messages. The messages are written in English only; the choice is
 * kept as it is given.
 */
public class Localization {
  private static String language = "en";

  public static void setLanguage(String language) {
    Localization.language = language;
  }
}
