/*
 * A default builder with no keys: getSupportedKeys returns a new empty list, and getProperty
 * ignores both its arguments.
 */
package VelriLin;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the parts of a query by key. This base knows no key: each key reads as "".
 */
public class BaseQueryBuilder
{
  public List<String> getSupportedKeys()
  {
    return new ArrayList<String>();
  }

  public String getProperty(String key, QueryContext context) throws SfsqlException
  {
    return "";
  }
}
