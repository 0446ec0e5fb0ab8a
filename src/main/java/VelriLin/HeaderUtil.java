/*
 * Small helpers that pull a named parameter out of a semicolon-separated header value.
 */
package VelriLin;

class HeaderUtil {
  // The value without the double quotes around it, if it has them.
  static String unquote(String value) {
    value = value.trim();
    // The length test keeps a lone quote character from counting as both ends.
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
      return value.substring(1, value.length() - 1);
    return value;
  }

  // The value of the parameter name (ignoring case) in a header such as attachment; filename="a.xml",
  // unquoted; "" when there is none.
  static String getParameter(String header, String name) {
    for (String param : header.split(";")) {
      int pos = param.indexOf('=');
      // pos > 0 skips parts with no = or an empty name, such as the leading attachment. In
      // attachment; Filename="a.xml", asking for filename gives a.xml.
      if (pos > 0 && param.substring(0, pos).trim().equalsIgnoreCase(name))
        return unquote(param.substring(pos + 1));
    }
    return "";
  }
}
