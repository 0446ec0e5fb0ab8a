/*
 * Keeps string attributes in a Hashtable keyed by the lower-cased name, so setAttribute and
 * getAttribute match names in any case.
 */
package VelriLin;

import java.util.Hashtable;

/**
 * The description of one column of a table, as named attributes read ignoring case. The first
 * descriptor of a table also carries the table's attributes.
 */
public class FieldDescriptor
{
  private Hashtable<String, String> attributes = new Hashtable<String, String>();

  /**
   * Sets an attribute; a null value removes it.
   */
  public FieldDescriptor setAttribute(String name, String value)
  {
    // Hashtable rejects null values, so a null value removes the entry instead. A null name throws
    // on toLowerCase.
    if (value == null)
      attributes.remove(name.toLowerCase());
    else
      attributes.put(name.toLowerCase(), value);
    // Returning this lets setAttribute calls chain.
    return this;
  }

  /**
   * Returns the attribute, or null when it is not set.
   */
  public String getAttribute(String name)
  {
    return attributes.get(name.toLowerCase());
  }
}
