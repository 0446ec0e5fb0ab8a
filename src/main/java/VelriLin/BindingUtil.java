/*
 * Stateless helpers for parsing an option string into a table, finding a parameter binding by
 * name, testing whether a value is a Number, and reading a function's alias.
 */
package VelriLin;

import java.util.Hashtable;
import java.util.List;

public class BindingUtil {

  /**
   * Splits "Key=value;Key2=value2" into a table. Keys keep their case, each entry is split at its
   * first '=', and empty entries are skipped.
   */
  public static Hashtable<String, String> parseOptions(String options) {
    Hashtable<String, String> parsed = new Hashtable<String, String>();
    // A later entry with the same key replaces an earlier one; keys that differ only in case stay
    // separate.
    for (String entry : options.split(";")) {
      if (entry.trim().length() == 0) continue;
      int eq = entry.indexOf('=');
      // An entry without '=', such as "Flag", maps to an empty value.
      if (eq < 0) parsed.put(entry.trim(), "");
      else parsed.put(entry.substring(0, eq).trim(), entry.substring(eq + 1));
    }
    return parsed;
  }

  /** The binding of the named parameter, ignoring case, or null. */
  public static ParamBinding findBinding(List<ParamBinding> bindings, String name) {
    // The first match in list order wins.
    for (ParamBinding binding : bindings)
      if (binding.name.equalsIgnoreCase(name)) return binding;
    return null;
  }

  /** Whether a bound value is a number, to be written without quotes. */
  public static boolean isNumeric(Object value) {
    return value instanceof Number;
  }

  /** The alias of a select-list function, or "". */
  public static String getAlias(FunctionField field) {
    return field.alias == null ? "" : field.alias;
  }
}
