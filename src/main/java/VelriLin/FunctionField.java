/*
 * A select-list function call whose kind is fixed to Formula. Its arguments are SelectFields, so
 * they can nest further calls.
 */
package VelriLin;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call in the select list, such as COUNT(Id).
 */
public class FunctionField extends SelectField
{
  public List<SelectField> arguments = new ArrayList<SelectField>();

  public FunctionField(String name)
  {
    super(name);
    kind = FieldKind.Formula;
  }

  /**
   * The arguments that are not constants.
   */
  public List<SelectField> fieldArguments()
  {
    // Builds a new list on each call, keeping columns and nested formulas in order, so changing it
    // leaves arguments untouched.
    List<SelectField> fields = new ArrayList<SelectField>();
    for (SelectField argument : arguments)
      if (argument.kind != FieldKind.Constant)
        fields.add(argument);
    return fields;
  }
}
