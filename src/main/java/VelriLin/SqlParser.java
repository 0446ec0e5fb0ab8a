/*
 * Parses by recursive descent with one token of lookahead. next fills kind, token and start;
 * accept consumes the current token only when it matches, expect turns a failed accept into an
 * error, and name refuses reserved words. OR binds more loosely than AND, and comparison reopens
 * condition inside parentheses. The parameters counter runs through the whole statement, so ?
 * marks are numbered in text order. Every error reports the start offset of the token where
 * reading stopped.
 */
package VelriLin;

import java.util.Arrays;
import java.util.List;

/**
 * Reads SQL text into the tree SfsqlQueryBuilder reads: SqlParser.parse(sql) gives the SqlStatement
 * (see QueryContext for the rest of the way). It reads
 *   SELECT item, ... FROM table [alias] {[INNER | LEFT [OUTER]] JOIN table [alias] ON a = b}
 *     [WHERE condition] [GROUP BY column, ...] [ORDER BY column [ASC | DESC], ...]
 *   GETDELETED FROM table [WHERE condition]
 * An item is *, a column, a constant or a call such as COUNT(Id), with an optional [AS] alias. A
 * condition combines with AND, OR and parentheses comparisons of a column (=, !=, <>, <, <=, >, >=,
 * [NOT] LIKE, [NOT] IN (...), IS [NOT] NULL) with a string, number, true, false, null, column or ?.
 * The n-th ? is the parameter named "@pn".
 */
public class SqlParser
{
  /**
   * A reserved word can never be a name, which is also how an implicit alias is told from the next
   * clause; GETDELETED is not in the list.
   */
  private static final List<String> RESERVED = Arrays.asList("SELECT", "FROM", "WHERE", "JOIN", "INNER",
      "LEFT", "OUTER", "ON", "AND", "OR", "NOT", "GROUP", "ORDER", "BY", "AS", "ASC", "DESC", "IN", "LIKE", "IS", "NULL");

  private String sql;
  private int pos = 0;        // Position after the current token
  private int start = 0;      // Position of the current token
  private char kind;          // w: word, s: string, n: number, p: punctuation, e: end
  private String token;       // Current token; the text of a string without its quotes
  private int parameters = 0;

  private SqlParser(String sql) throws SfsqlException
  {
    this.sql = sql;
    // The first token is read up front, so every method starts with a current token.
    next();
  }

  /**
   * Parses one statement, optionally ended by a semicolon.
   *
   * @throws SfsqlException (SyntaxError) naming where the text could not be read further
   */
  public static SqlStatement parse(String sql) throws SfsqlException
  {
    return new SqlParser(sql).statement();
  }

  private SqlStatement statement() throws SfsqlException
  {
    SqlStatement statement = new SqlStatement();
    // GETDELETED has no select list and no ORDER BY, and gets no alias resolver.
    if (accept("GETDELETED"))
    {
      expect("FROM");
      statement.deleted = new DeletedQuery();
      statement.deleted.tableName = name();
      if (accept("WHERE"))
        statement.deleted.where = condition();
    }
    else
    {
      expect("SELECT");
      statement.select = select();
      statement.aliasResolver = new AliasResolver(statement.select);
      // ORDER BY is read after select returns and is kept on the alias resolver, not on the
      // SelectQuery.
      if (accept("ORDER"))
      {
        expect("BY");
        do
        {
          OrderItem item = new OrderItem(name());
          if (accept("DESC"))
            item.direction = SortDirection.Desc;
          else
            accept("ASC");
          statement.aliasResolver.orderBy.add(item);
        } while (accept(","));
      }
    }
    // After the optional semicolon nothing may remain: "SELECT Id FROM A B C" fails at 'C', since
    // B is taken as an alias.
    accept(";");
    if (kind != 'e')
      throw error("the end of the statement");
    return statement;
  }

  private SelectQuery select() throws SfsqlException
  {
    SelectQuery query = new SelectQuery();
    do
    {
      SelectField field = expression();
      // Any non-reserved word after an item is its alias: "COUNT(Id) total" gets alias and label
      // "total", replacing the label "COUNT(Id)".
      if (accept("AS") || (kind == 'w' && ! RESERVED.contains(token.toUpperCase())))
        field.label = field.alias = name();
      query.fields.add(field);
    } while (accept(","));
    expect("FROM");
    query.tableName = table(query);
    // Joins are read until joinType finds no join keyword.
    for (String type = joinType(); type != null; type = joinType())
    {
      JoinClause join = new JoinClause();
      join.type = type;
      join.table = table(query);
      expect("ON");
      // ON accepts only one equality between two names, both kept as column literals.
      Literal left = new Literal(name(), LiteralType.Column);
      expect("=");
      join.condition = new Comparison(left, "=", new Literal(name(), LiteralType.Column));
      query.joins.add(join);
    }
    if (accept("WHERE"))
      query.where = condition();
    if (accept("GROUP"))
    {
      expect("BY");
      do
        query.groupBy.add(new OrderItem(name()));
      while (accept(","));
    }
    return query;
  }

  /** A table with its optional alias, entered in the query's alias map. */
  private String table(SelectQuery query) throws SfsqlException
  {
    String table = name();
    String alias = table;
    // A table with no alias maps to itself in aliases.
    if (accept("AS") || (kind == 'w' && ! RESERVED.contains(token.toUpperCase())))
      alias = name();
    query.aliases.put(table, alias);
    return table;
  }

  /** The type of the next join, or null when no join follows. */
  private String joinType() throws SfsqlException
  {
    // A bare JOIN is inner.
    if (accept("JOIN"))
      return "INNER";
    // INNER or LEFT must be followed by JOIN, with an optional OUTER after LEFT.
    String type = accept("INNER") ? "INNER" : accept("LEFT") ? "LEFT" : null;
    if (type == null)
      return null;
    if (type.equals("LEFT"))
      accept("OUTER");
    expect("JOIN");
    return type;
  }

  /** A select-list item or function argument: *, a constant, a column or a function call. */
  private SelectField expression() throws SfsqlException
  {
    if (accept("*"))
      return new SelectField("*");
    // Any token that is not a word, and the words true, false and null, makes a constant read by
    // value: 'x', 5, -5 and even ? (as "@pN").
    if (kind != 'w' || token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false") || token.equalsIgnoreCase("null"))
    {
      SelectField constant = new SelectField(value().value);
      constant.kind = FieldKind.Constant;
      return constant;
    }
    String name = name();
    if (! accept("("))
      return new SelectField(name);
    FunctionField function = new FunctionField(name);
    // The label is rebuilt from the argument labels without spaces: "count ( Id )" gives
    // "count(Id)", with the name in the case it was written.
    StringBuilder label = new StringBuilder(name + "(");
    if (! accept(")"))
    {
      do
      {
        SelectField argument = expression();
        label.append(function.arguments.size() > 0 ? "," : "").append(argument.label);
        function.arguments.add(argument);
      } while (accept(","));
      expect(")");
    }
    function.label = label.append(")").toString();
    return function;
  }

  private Criteria condition() throws SfsqlException
  {
    Criteria criteria = conjunction();
    // Left-associative, with AND taken first: "a=1 OR b=2 AND c=3" becomes Or(a=1, And(b=2, c=3)).
    while (accept("OR"))
      criteria = new CompoundCriteria(LogicalOperator.Or, criteria, conjunction());
    return criteria;
  }

  private Criteria conjunction() throws SfsqlException
  {
    Criteria criteria = comparison();
    while (accept("AND"))
      criteria = new CompoundCriteria(LogicalOperator.And, criteria, comparison());
    return criteria;
  }

  private Criteria comparison() throws SfsqlException
  {
    // A parenthesised group reopens at condition, so OR inside it stays grouped.
    if (accept("("))
    {
      Criteria criteria = condition();
      expect(")");
      return criteria;
    }
    Literal column = new Literal(name(), LiteralType.Column);
    if (accept("IS"))
    {
      // IS NOT NULL and IS NULL both compare against a Null literal.
      String operator = accept("NOT") ? "IS NOT" : "IS";
      expect("NULL");
      return new Comparison(column, operator, new Literal("null", LiteralType.Null));
    }
    // A NOT that is not followed by LIKE or IN falls through to the error below.
    String not = accept("NOT") ? "NOT " : "";
    if (accept("LIKE"))
      return new Comparison(column, not + "LIKE", value());
    if (accept("IN"))
    {
      ValueList list = new ValueList();
      expect("(");
      do
        list.add(value());
      while (accept(","));
      expect(")");
      return new Comparison(column, not + "IN", list);
    }
    // "<>" is accepted and stored as "!="; any other punctuation, or a word, after the column is
    // an error.
    if (not.length() > 0 || kind != 'p' || ! Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=").contains(token))
      throw error(not.length() > 0 ? "LIKE or IN" : "a comparison operator");
    String operator = token.equals("<>") ? "!=" : token;
    next();
    return new Comparison(column, operator, value());
  }

  private Literal value() throws SfsqlException
  {
    Literal literal;
    // A '?' becomes the next numbered parameter; true and false become lower-case Bool literals;
    // null becomes a Null literal.
    if (kind == 's')
      literal = new Literal(token, LiteralType.Str);
    else if (kind == 'n')
      literal = new Literal(token, LiteralType.Num);
    else if (token.equals("-") || token.equals("+"))
    {
      // The tokenizer reads '-' as its own punctuation, so the sign is joined here: "- 5" gives
      // "-5", and "+" is dropped.
      String sign = token.equals("-") ? "-" : "";
      next();
      if (kind != 'n')
        throw error("a number");
      literal = new Literal(sign + token, LiteralType.Num);
    }
    else if (token.equals("?"))
      literal = new Literal("@p" + (++parameters), LiteralType.Param);
    else if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false"))
      literal = new Literal(token.toLowerCase(), LiteralType.Bool);
    else if (token.equalsIgnoreCase("null"))
      literal = new Literal("null", LiteralType.Null);
    else
      return new Literal(name(), LiteralType.Column);
    // Every branch but the column one leaves its token current, so it is consumed here; name has
    // already moved past its own.
    next();
    return literal;
  }

  /** A name, qualified or not: word {. word}. */
  private String name() throws SfsqlException
  {
    // Only the first part is checked against the reserved words; later parts only have to be
    // words, so "a.Order" is accepted.
    if (kind != 'w' || RESERVED.contains(token.toUpperCase()))
      throw error("a name");
    StringBuilder name = new StringBuilder(token);
    next();
    while (accept("."))
    {
      if (kind != 'w')
        throw error("a name");
      name.append(".").append(token);
      next();
    }
    return name.toString();
  }

  private boolean accept(String word) throws SfsqlException
  {
    // A string token never matches a keyword, so 'FROM' in quotes is a value; words match ignoring
    // case.
    if (kind == 's' || kind == 'e' || ! token.equalsIgnoreCase(word))
      return false;
    next();
    return true;
  }

  private void expect(String word) throws SfsqlException
  {
    if (! accept(word))
      throw error(word);
  }

  private SfsqlException error(String expected)
  {
    // start is the 0-based offset of the offending token in the SQL text.
    String found = kind == 'e' ? "the end" : "'" + token + "'";
    return new SfsqlException("SyntaxError", "Syntax error at position " + start + ": expected " + expected + " but found " + found + ".");
  }

  /** Reads the next token. */
  private void next() throws SfsqlException
  {
    // Whitespace is skipped before every token, and start is set after it.
    while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos)))
      pos++;
    start = pos;
    if (pos >= sql.length())
    {
      kind = 'e';
      token = "";
      return;
    }
    char c = sql.charAt(pos);
    // A word starts with a letter or underscore and goes on through letters, digits and
    // underscores.
    if (Character.isLetter(c) || c == '_')
    {
      kind = 'w';
      while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '_'))
        pos++;
      token = sql.substring(start, pos);
    }
    else if (Character.isDigit(c) || (c == '.' && pos + 1 < sql.length() && Character.isDigit(sql.charAt(pos + 1))))
    {
      // Digits and dots are taken as one token, as in "3.14" and ".5"; there is no exponent form,
      // and "1.2.3" is read as one token.
      kind = 'n';
      while (pos < sql.length() && (Character.isDigit(sql.charAt(pos)) || sql.charAt(pos) == '.'))
        pos++;
      token = sql.substring(start, pos);
    }
    else if (c == '\'')
    {
      kind = 's';
      StringBuilder text = new StringBuilder();
      // A doubled quote inside a string stands for one quote: 'it''s' gives it's.
      for (pos++; ; pos++)
      {
        if (pos >= sql.length())
          throw new SfsqlException("SyntaxError", "Syntax error at position " + start + ": the string is not closed.");
        // A quote not followed by a second quote closes the string.
        if (sql.charAt(pos) == '\'' && (pos + 1 >= sql.length() || sql.charAt(pos + 1) != '\''))
          break;
        if (sql.charAt(pos) == '\'')
          pos++;
        text.append(sql.charAt(pos));
      }
      // Steps past the closing quote.
      pos++;
      token = text.toString();
    }
    else
    {
      kind = 'p';
      pos++;
      // <=, >=, != and <> are read as two-character tokens; every other character is a token of
      // its own, a lone '!' included.
      if (pos < sql.length() && "<>!".indexOf(c) >= 0 && (sql.charAt(pos) == '=' || (c == '<' && sql.charAt(pos) == '>')))
        pos++;
      token = sql.substring(start, pos);
    }
  }
}
