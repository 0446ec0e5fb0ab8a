/*
 * A Literal of type List holding an ordered list of Literals for an IN clause. The copy
 * constructor builds a new Literal from each value and type, so editing the copy's items leaves
 * the source untouched.
 */
package VelriLin;

import java.util.ArrayList;

/**
 * The values of an IN list. The copy holds copies of the values, so they can be rewritten.
 */
public class ValueList extends Literal
{
  private ArrayList<Literal> items = new ArrayList<Literal>();

  public ValueList()
  {
    // The base value is empty, and the items live only in the list.
    super("", LiteralType.List);
  }

  public ValueList(ValueList list)
  {
    this();
    for (Literal item : list.items)
      items.add(new Literal(item.value, item.type));
  }

  public void add(Literal item)
  {
    items.add(item);
  }

  public int size()
  {
    return items.size();
  }

  public Literal get(int i)
  {
    return items.get(i);
  }

  public void remove(int i)
  {
    items.remove(i);
  }

  /**
   * The list as written in a query: strings quoted, other values as they stand.
   */
  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder("(");
    for (Literal item : items)
    {
      // A length above 1 means an item already follows "(", so commas go only between items, and
      // an empty list prints ().
      if (b.length() > 1)
        b.append(",");
      // A Str item abc followed by a number 5 prints as ('abc',5).
      b.append(item.type == LiteralType.Str ? "'" + item.value + "'" : item.value);
    }
    return b.append(")").toString();
  }
}
