/*
 * Classifies function calls by name against a fixed aggregate list.
 */
package VelriLin;

import java.util.Arrays;
import java.util.List;

/**
 * The functions a query may call. The aggregates are COUNT, SUM, AVG, MIN and MAX.
 */
public class FunctionRegistry
{
  private static final List<String> AGGREGATES = Arrays.asList("COUNT", "SUM", "AVG", "MIN", "MAX");

  public boolean isAggregate(FunctionField function)
  {
    // Upper-casing the name makes the check ignore case, so count and Count are aggregates too.
    return AGGREGATES.contains(function.name.toUpperCase());
  }

  /**
   * Whether the aggregate is given an alias in the query.
   */
  public boolean hasAlias(FunctionField function)
  {
    // A non-aggregate gives false even when it has an alias.
    return isAggregate(function) && ! StringUtil.isEmpty(function.alias);
  }
}
