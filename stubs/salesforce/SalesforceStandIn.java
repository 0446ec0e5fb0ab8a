/*
 * Stands in for Salesforce (its SOAP API: the login server and the instance it hands out), which
 * can't be had here. A small SOAP-over-HTTP server on 127.0.0.1 that answers login,
 * describeSObject, query and getDeleted from its data file (SalesforceData.txt beside this file).
 * Every answer is computed from the request and the data: the SOQL sent to query is parsed and
 * evaluated (field paths such as Contact.Account.Name, child sub-queries, WHERE, GROUP BY with
 * COUNT/SUM/AVG/MIN/MAX, ORDER BY, LIMIT). A bad login, an unknown object or field and bad SOQL
 * are SOAP faults.
 *
 * Start: java -cp target/classes salesforce.SalesforceStandIn <port, 0 = any> [data file]
 */
package salesforce;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SalesforceStandIn {
  /** A SOAP fault: the code (INVALID_LOGIN, MALFORMED_QUERY, ...) leads its message, as Salesforce writes it. */
  static class Fault extends Exception {
    final String code;

    Fault(String code, String message) {
      super(code + ": " + message);
      this.code = code;
    }
  }

  static class Field {
    String name, type, refTo, rel;
  }

  static class SObject {
    String name;
    Map<String, Field> fields = new LinkedHashMap<>();    // by lower-case name
    List<Map<String, String>> rows = new ArrayList<>();
    List<String[]> children = new ArrayList<>();          // child object, its reference field, relationship name
    List<String[]> deleted = new ArrayList<>();           // id, deleted date
  }

  private static final List<String> UNQUOTED = List.of("int", "double", "currency", "percent", "datetime", "date", "boolean");

  private final Map<String, SObject> objects = new LinkedHashMap<>();
  private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
  /**
   * Only one user can log in, the one from the data file's login line.
   */
  private String[] login;   // login, user name, password, security token, user id
  private HttpServer server;

  public static void main(String[] args) throws Exception {
    SalesforceStandIn s = new SalesforceStandIn(Path.of(args.length > 1 ? args[1] : "stubs/salesforce/SalesforceData.txt"));
    System.out.println("Salesforce stand-in listening on 127.0.0.1 port " + s.start(Integer.parseInt(args[0])));
  }

  public SalesforceStandIn(Path data) throws IOException {
    for (String line : Files.readAllLines(data)) {
      if (line.isBlank() || line.startsWith("#")) continue;
      String[] p = line.split("\\|", -1);
      if (p[0].equals("login")) login = p;
      else if (p[0].equals("deleted")) objects.get(p[1].toLowerCase()).deleted.add(new String[] { p[2], p[3] });
      else if (p[0].equals("object")) {
        SObject o = new SObject();
        o.name = p[1];
        objects.put(o.name.toLowerCase(), o);
        for (int i = 2; i < p.length; i++) {
          String[] d = p[i].split(":");
          Field f = new Field();
          f.name = d[0];
          f.type = d[1];
          if (d.length > 2) {
            f.refTo = d[2];
            f.rel = d[3];
            objects.get(d[2].toLowerCase()).children.add(new String[] { o.name, f.name, d[4] });
          }
          o.fields.put(f.name.toLowerCase(), f);
        }
      } else {
        SObject o = objects.get(p[0].toLowerCase());
        Map<String, String> row = new HashMap<>();
        int i = 1;
        for (Field f : o.fields.values()) {
          String v = p[i++];
          row.put(f.name, v.isEmpty() ? null : v);
        }
        o.rows.add(row);
      }
    }
  }

  /** Listens on 127.0.0.1 at the port given (0 = any) and returns the port. */
  public int start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    // Every API version path is served here. The login's serverUrl points back to this same
    // server, while Salesforce hands out a separate instance host.
    server.createContext("/services/Soap/", this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    String body;
    int status = 200;
    try {
      body = answer(ex.getRequestBody(), ex.getLocalAddress().getPort(), ex.getRequestURI().getPath());
    } catch (Exception e) {
      status = 500;
      String code = e instanceof Fault ? "sf:" + ((Fault) e).code : "soapenv:Client";
      body = "<soapenv:Fault><faultcode>" + code + "</faultcode><faultstring>" + esc(e.getMessage()) + "</faultstring></soapenv:Fault>";
    }
    byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " xmlns=\"urn:partner.soap.sforce.com\" xmlns:sf=\"urn:sobject.partner.soap.sforce.com\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>")
        .getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    ex.sendResponseHeaders(status, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  private String answer(InputStream in, int port, String path) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Element doc = dbf.newDocumentBuilder().parse(in).getDocumentElement();
    Node op = doc.getElementsByTagNameNS("*", "Body").item(0);
    op = op == null ? null : op.getFirstChild();
    while (op != null && op.getNodeType() != Node.ELEMENT_NODE) op = op.getNextSibling();
    if (op == null) throw new Fault("INVALID_OPERATION", "No operation in the request body.");
    Element e = (Element) op;
    if (e.getLocalName().equals("login")) {
      if (!login[1].equalsIgnoreCase(text(e, "username")) || !(login[2] + login[3]).equals(text(e, "password")))
        throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
      String session = "00D000000000001!" + UUID.randomUUID();
      // Sessions are never removed or timed out here, unlike Salesforce, where sessions expire and
      // logout ends them.
      sessions.add(session);
      return "<loginResponse><result><passwordExpired>false</passwordExpired><serverUrl>http://127.0.0.1:" + port + path
          + "/00D000000000001</serverUrl><sessionId>" + session + "</sessionId><userId>" + login[4] + "</userId></result></loginResponse>";
    }
    if (!sessions.contains(text(doc, "sessionId")))
      throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
    // Only these four operations exist here. Calls such as queryMore, create, update or delete,
    // which Salesforce offers, get an INVALID_OPERATION fault.
    switch (e.getLocalName()) {
      case "describeSObject":
        return "<describeSObjectResponse><result>" + describe(object(text(e, "sObjectType"))) + "</result></describeSObjectResponse>";
      case "query":
        Soql q = new Soql(tokens(text(e, "queryString")), 0, null);
        if (q.pos < q.t.size()) throw bad("unexpected token: " + q.t.get(q.pos));
        return "<queryResponse><result xsi:type=\"QueryResult\">" + queryResult(q.run(null)) + "</result></queryResponse>";
      case "getDeleted":
        return getDeleted(object(text(e, "sObjectType")), text(e, "startDate"), text(e, "endDate"));
      default:
        throw new Fault("INVALID_OPERATION", "No operation available for request " + e.getLocalName());
    }
  }

  private static String text(Element e, String name) {
    Node n = e.getElementsByTagNameNS("*", name).item(0);
    return n == null ? null : n.getTextContent();
  }

  private SObject object(String name) throws Fault {
    SObject o = name == null ? null : objects.get(name.toLowerCase());
    if (o == null) throw new Fault("INVALID_TYPE", "sObject type '" + name + "' is not supported.");
    return o;
  }

  /**
   * A field is described only by name, nillable, type and its reference, with just name and
   * queryable for the object. Salesforce's describe result carries many more attributes, such as
   * labels, lengths and createable.
   */
  private String describe(SObject o) {
    StringBuilder b = new StringBuilder();
    for (String[] c : o.children)
      b.append("<childRelationships><childSObject>" + c[0] + "</childSObject><field>" + c[1] + "</field><relationshipName>" + c[2]
          + "</relationshipName></childRelationships>");
    for (Field f : o.fields.values())
      b.append("<fields><name>" + f.name + "</name><nillable>" + !f.type.equals("id") + "</nillable>"
          + (f.refTo == null ? "" : "<referenceTo>" + f.refTo + "</referenceTo><relationshipName>" + f.rel + "</relationshipName>")
          + "<type>" + f.type + "</type></fields>");
    return b + "<name>" + o.name + "</name><queryable>true</queryable>";
  }

  private String getDeleted(SObject o, String startDate, String endDate) throws Fault {
    Instant start, end;
    try {
      start = OffsetDateTime.parse(startDate).toInstant();
      end = OffsetDateTime.parse(endDate).toInstant();
    } catch (Exception e) {
      throw new Fault("INVALID_REPLICATION_DATE", "startDate and endDate must be dateTime values: " + startDate + ", " + endDate);
    }
    // Nothing limits how far back startDate may reach, while Salesforce rejects getDeleted ranges
    // that start too long ago.
    if (!start.isBefore(end)) throw new Fault("INVALID_REPLICATION_DATE", "startDate must chronologically precede endDate");
    StringBuilder b = new StringBuilder();
    for (String[] d : o.deleted) {
      Instant at = Instant.parse(d[1]);
      if (!at.isBefore(start) && !at.isAfter(end))
        b.append("<deletedRecords><deletedDate>" + d[1] + "</deletedDate><id>" + d[0] + "</id></deletedRecords>");
    }
    return "<getDeletedResponse><result>" + b + "<latestDateCovered>" + end + "</latestDateCovered></result></getDeletedResponse>";
  }

  // ---- records as XML: a record is a map of field to value (a string, a parent record, a list of child records, or null)

  private static String queryResult(List<Map<String, Object>> records) {
    // Every row is returned in one batch marked done, with no locator. Salesforce splits large
    // results into batches fetched with queryMore.
    StringBuilder b = new StringBuilder("<done>true</done><queryLocator xsi:nil=\"true\"/>");
    for (Map<String, Object> r : records) b.append(xml("records", r));
    return b + "<size>" + records.size() + "</size>";
  }

  @SuppressWarnings("unchecked")
  private static String xml(String tag, Object v) {
    if (v == null) return "<sf:" + tag + " xsi:nil=\"true\"/>";
    if (v instanceof List) return "<sf:" + tag + " xsi:type=\"QueryResult\">" + queryResult((List<Map<String, Object>>) v) + "</sf:" + tag + ">";
    if (!(v instanceof Map)) return "<sf:" + tag + ">" + esc(v.toString()) + "</sf:" + tag + ">";
    Map<String, Object> m = (Map<String, Object>) v;
    StringBuilder b = new StringBuilder("<sf:" + tag + " xsi:type=\"" + (m.containsKey("type") ? "sf:sObject" : "AggregateResult") + "\">");
    for (Map.Entry<String, Object> e : m.entrySet()) b.append(xml(e.getKey(), e.getValue()));
    return b + "</sf:" + tag + ">";
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // ---- SOQL

  private static Fault bad(String message) {
    return new Fault("MALFORMED_QUERY", message);
  }

  /** Splits SOQL into tokens; a string literal keeps its leading quote only, its escapes undone. */
  private static List<String> tokens(String s) throws Fault {
    List<String> t = new ArrayList<>();
    if (s == null) throw bad("no query string");
    for (int i = 0, j; i < s.length(); i = j) {
      char c = s.charAt(i);
      j = i + 1;
      if (Character.isWhitespace(c)) continue;
      if (c == '\'') {
        StringBuilder b = new StringBuilder("'");
        for (;; j++) {
          if (j >= s.length()) throw bad("unterminated string literal");
          char d = s.charAt(j);
          if (d == '\'') break;
          b.append(d == '\\' && j + 1 < s.length() ? s.charAt(++j) : d);
        }
        j++;
        t.add(b.toString());
      } else if (Character.isLetter(c) || c == '_') {
        while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) j++;
        t.add(s.substring(i, j));
      } else if (Character.isDigit(c) || (c == '-' && j < s.length() && Character.isDigit(s.charAt(j)))) {
        while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || ".:+-".indexOf(s.charAt(j)) >= 0)) j++;
        t.add(s.substring(i, j));
      } else if ("<>!".indexOf(c) >= 0 && j < s.length() && (s.charAt(j) == '=' || s.startsWith("<>", i))) {
        t.add(s.substring(i, ++j));
      } else if ("=<>(),".indexOf(c) >= 0) {
        t.add(String.valueOf(c));
      } else throw bad("unexpected character: " + c);
    }
    return t;
  }

  /** A path without a leading name of the object itself: on Contact, Contact.Account.Name is Account.Name. */
  private static String[] segments(SObject o, String path) {
    int dot = path.indexOf('.');
    if (dot > 0 && path.substring(0, dot).equalsIgnoreCase(o.name)) path = path.substring(dot + 1);
    return path.split("\\.");
  }

  private static Field relationship(SObject o, String name) {
    for (Field f : o.fields.values()) if (name.equalsIgnoreCase(f.rel)) return f;
    return null;
  }

  private Field field(SObject o, String path) throws Fault {
    String[] seg = segments(o, path);
    for (int i = 0; i < seg.length - 1; i++) {
      Field f = relationship(o, seg[i]);
      if (f == null) throw new Fault("INVALID_FIELD", "Didn't understand relationship '" + seg[i] + "' in field path.");
      o = objects.get(f.refTo.toLowerCase());
    }
    Field f = o.fields.get(seg[seg.length - 1].toLowerCase());
    if (f == null) throw new Fault("INVALID_FIELD", "No such column '" + seg[seg.length - 1] + "' on entity '" + o.name + "'.");
    return f;
  }

  private Map<String, String> byId(SObject o, String id) {
    // Ids match only as exact strings, so a 15-character id never finds the 18-character record,
    // while Salesforce accepts either form.
    for (Map<String, String> r : o.rows) if (r.get("Id").equals(id)) return r;
    return null;
  }

  /** The value at a checked path from a row, or null where a parent on the way is missing. */
  private String value(SObject o, Map<String, String> row, String path) {
    String[] seg = segments(o, path);
    for (int i = 0; row != null && i < seg.length - 1; i++) {
      Field f = relationship(o, seg[i]);
      o = objects.get(f.refTo.toLowerCase());
      row = byId(o, row.get(f.name));
    }
    return row == null ? null : row.get(o.fields.get(seg[seg.length - 1].toLowerCase()).name);
  }

  /** Puts the value at a checked path into a record, nesting a parent record for each relationship on the way. */
  @SuppressWarnings("unchecked")
  private void put(Map<String, Object> record, SObject o, Map<String, String> row, String path) {
    String[] seg = segments(o, path);
    for (int i = 0; i < seg.length - 1; i++) {
      Field f = relationship(o, seg[i]);
      o = objects.get(f.refTo.toLowerCase());
      row = byId(o, row.get(f.name));
      if (row == null) {
        record.put(f.rel, null);
        return;
      }
      record = (Map<String, Object>) record.computeIfAbsent(f.rel, k -> sobject(objects.get(f.refTo.toLowerCase())));
    }
    Field f = o.fields.get(seg[seg.length - 1].toLowerCase());
    record.put(f.name, row.get(f.name));
  }

  private static Map<String, Object> sobject(SObject o) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("type", o.name);
    return m;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static Comparable conv(String type, String s) {
    if (s == null) return null;
    switch (type) {
      case "int": case "double": case "currency": case "percent": return Double.valueOf(s);
      case "datetime": return OffsetDateTime.parse(s).toInstant();
      case "date": return LocalDate.parse(s);
      case "boolean": return Boolean.valueOf(s);
      default: return s.toLowerCase();
    }
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static boolean test(String op, Comparable v, List<Comparable> values, Pattern like) {
    Comparable w = values.get(0);
    switch (op) {
      case "IN": return v != null && values.contains(v);
      case "NOT IN": return v == null || !values.contains(v);
      case "LIKE": return v != null && like.matcher((String) v).matches();
      case "=": return v == null ? w == null : w != null && v.compareTo(w) == 0;
      case "!=": return v == null ? w != null : w == null || v.compareTo(w) != 0;
      default:
        if (v == null || w == null) return false;
        int c = v.compareTo(w);
        return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
    }
  }

  /** One SELECT, parsed against the data; a sub-query reads a child relationship of its parent object. */
  private class Soql {
    class Item {
      String path, func, alias;
      Soql sub;
    }

    final List<String> t;
    int pos;
    SObject obj;
    String relField, relName;   // a sub-query's child reference field and relationship
    List<Item> items = new ArrayList<>();
    Predicate<Map<String, String>> where = r -> true;
    List<String> groupBy = new ArrayList<>();
    List<Object[]> orderBy = new ArrayList<>();   // path, type, descending, nulls last
    int limit = Integer.MAX_VALUE;
    boolean aggregate;

    Soql(List<String> t, int start, SObject parent) throws Fault {
      this.t = t;
      pos = start;
      expect("SELECT");
      int from = pos;
      for (int depth = 0; from < t.size() && (depth > 0 || !t.get(from).equalsIgnoreCase("FROM")); from++)
        depth += t.get(from).equals("(") ? 1 : t.get(from).equals(")") ? -1 : 0;
      if (from + 1 >= t.size()) throw bad("expecting FROM");
      if (parent == null) obj = object(t.get(from + 1));
      else {
        String rel = segments(parent, t.get(from + 1))[0];
        for (String[] c : parent.children)
          if (c[2].equalsIgnoreCase(rel)) {
            obj = objects.get(c[0].toLowerCase());
            relField = c[1];
            relName = c[2];
          }
        if (obj == null) throw new Fault("INVALID_TYPE", "Didn't understand relationship '" + rel + "' in FROM part of query call.");
      }
      do items.add(item()); while (accept(","));
      expect("FROM");
      pos++;
      if (accept("WHERE")) where = or();
      if (accept("GROUP")) {
        expect("BY");
        do groupBy.add(norm(path())); while (accept(","));
      }
      if (accept("ORDER")) {
        expect("BY");
        do {
          String p = path();
          boolean desc = accept("DESC"), last = false;
          if (!desc) accept("ASC");
          if (accept("NULLS") && !(last = accept("LAST"))) expect("FIRST");
          orderBy.add(new Object[] { p, field(obj, p).type, desc, last });
        } while (accept(","));
      }
      // Nothing after LIMIT is parsed, so OFFSET, HAVING and FOR clauses, which Salesforce
      // supports, end in an "unexpected token" fault.
      if (accept("LIMIT")) limit = Integer.parseInt(next());
      aggregate = !groupBy.isEmpty() || items.stream().anyMatch(i -> i.func != null);
      for (Item i : items)
        if (aggregate && i.func == null && (i.sub != null || !groupBy.contains(norm(i.path))))
          throw bad("Field must be grouped or aggregated: " + (i.sub != null ? i.sub.relName : i.path));
    }

    String norm(String path) {
      return String.join(".", segments(obj, path)).toLowerCase();
    }

    String next() throws Fault {
      if (pos >= t.size()) throw bad("unexpected end of query");
      return t.get(pos++);
    }

    boolean accept(String word) {
      if (pos < t.size() && t.get(pos).equalsIgnoreCase(word)) return ++pos > 0;
      return false;
    }

    boolean expect(String word) throws Fault {
      if (!accept(word)) throw bad("expecting " + word + ", found " + (pos < t.size() ? t.get(pos) : "the end"));
      return true;
    }

    String path() throws Fault {
      String p = next();
      if (!Character.isLetter(p.charAt(0))) throw bad("unexpected token: " + p);
      field(obj, p);
      return p;
    }

    Item item() throws Fault {
      Item i = new Item();
      if (accept("(")) {
        i.sub = new Soql(t, pos, obj);
        pos = i.sub.pos;
        expect(")");
        return i;
      }
      String name = next();
      if (accept("(")) {
        i.func = name.toUpperCase();
        // Only these five functions are known. COUNT_DISTINCT and the date functions that
        // Salesforce allows fail here as unknown.
        if (!List.of("COUNT", "SUM", "AVG", "MIN", "MAX").contains(i.func)) throw bad("unknown function " + name);
        if (!accept(")")) {
          i.path = path();
          expect(")");
          if ((i.func.equals("SUM") || i.func.equals("AVG")) && !UNQUOTED.subList(0, 4).contains(field(obj, i.path).type))
            throw new Fault("INVALID_FIELD", "field " + i.path + " does not support aggregate operator " + i.func);
        } else if (!i.func.equals("COUNT")) throw bad(i.func + " needs a field");
      } else {
        pos--;
        i.path = path();
      }
      if (pos < t.size() && Character.isLetter(t.get(pos).charAt(0)) && !t.get(pos).equalsIgnoreCase("FROM")) i.alias = next();
      return i;
    }

    Predicate<Map<String, String>> or() throws Fault {
      Predicate<Map<String, String>> p = and();
      while (accept("OR")) p = p.or(and());
      return p;
    }

    Predicate<Map<String, String>> and() throws Fault {
      Predicate<Map<String, String>> p = unary();
      while (accept("AND")) p = p.and(unary());
      return p;
    }

    @SuppressWarnings("rawtypes")
    Predicate<Map<String, String>> unary() throws Fault {
      if (accept("NOT")) return unary().negate();
      if (accept("(")) {
        Predicate<Map<String, String>> p = or();
        expect(")");
        return p;
      }
      String path = path(), type = field(obj, path).type;
      String op = next().toUpperCase();
      if (op.equals("NOT") && expect("IN")) op = "NOT IN";
      if (op.equals("<>")) op = "!=";
      List<Comparable> values = new ArrayList<>();
      if (op.endsWith("IN")) {
        expect("(");
        do values.add(literal(path, type)); while (accept(","));
        expect(")");
      } else if (List.of("=", "!=", "<", "<=", ">", ">=", "LIKE").contains(op)) values.add(literal(path, type));
      else throw bad("unexpected token: " + op);
      if (op.equals("LIKE") && (UNQUOTED.contains(type) || values.get(0) == null)) throw bad("invalid operator on field " + path + ": LIKE");
      Pattern like = null;
      if (op.equals("LIKE")) {
        StringBuilder re = new StringBuilder();
        for (char c : ((String) values.get(0)).toCharArray())
          re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        like = Pattern.compile(re.toString(), Pattern.DOTALL);
      }
      String o = op;
      Pattern l = like;
      return r -> test(o, conv(type, value(obj, r, path)), values, l);
    }

    @SuppressWarnings("rawtypes")
    Comparable literal(String path, String type) throws Fault {
      String v = next();
      if (v.equalsIgnoreCase("null")) return null;
      if (v.startsWith("'") == UNQUOTED.contains(type))
        throw new Fault("INVALID_FIELD", "value of filter criterion for field '" + path + "' must be of type " + type
            + (UNQUOTED.contains(type) ? " and should not be enclosed in quotes" : " and should be enclosed in quotes"));
      try {
        return conv(type, v.startsWith("'") ? v.substring(1) : v);
      } catch (RuntimeException e) {
        throw bad("value " + v + " is not a valid " + type + " for field '" + path + "'");
      }
    }

    /** The records for the query, or for a sub-query the records of the parent row's children. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    List<Map<String, Object>> run(Map<String, String> parent) throws Fault {
      List<Map<String, String>> rows = new ArrayList<>();
      for (Map<String, String> r : obj.rows)
        if ((parent == null || parent.get("Id").equals(r.get(relField))) && where.test(r)) rows.add(r);
      rows.sort((a, b) -> {
        for (Object[] o : orderBy) {
          Comparable x = conv((String) o[1], value(obj, a, (String) o[0])), y = conv((String) o[1], value(obj, b, (String) o[0]));
          int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
          if (c != 0) return x == null || y == null ? ((Boolean) o[3] ? -c : c) : (Boolean) o[2] ? -c : c;
        }
        return 0;
      });
      List<Map<String, Object>> out = new ArrayList<>();
      if (!aggregate) {
        for (Map<String, String> r : rows) {
          Map<String, Object> record = sobject(obj);
          for (Item i : items)
            if (i.sub == null) put(record, obj, r, i.path);
            else {
              List<Map<String, Object>> children = i.sub.run(r);
              record.put(i.sub.relName, children.isEmpty() ? null : children);
            }
          out.add(record);
        }
      } else {
        Map<String, List<Map<String, String>>> groups = new LinkedHashMap<>();
        if (groupBy.isEmpty()) groups.put("", rows);
        else for (Map<String, String> r : rows) {
          StringBuilder key = new StringBuilder();
          for (String g : groupBy) key.append(value(obj, r, g)).append('\0');
          groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(r);
        }
        for (List<Map<String, String>> g : groups.values()) {
          Map<String, Object> record = new LinkedHashMap<>();
          int expr = 0;
          for (Item i : items) {
            String name = i.alias != null ? i.alias : i.func == null ? field(obj, i.path).name : "expr" + expr++;
            if (i.func == null) record.put(name, value(obj, g.get(0), i.path));
            else {
              String type = i.path == null ? "id" : field(obj, i.path).type;
              List<String> vs = new ArrayList<>();
              for (Map<String, String> r : g) if (i.path == null || value(obj, r, i.path) != null) vs.add(i.path == null ? "" : value(obj, r, i.path));
              double sum = 0;
              for (String v : vs) sum += i.func.equals("SUM") || i.func.equals("AVG") ? Double.parseDouble(v) : 0;
              Comparator<String> by = (a, b) -> conv(type, a).compareTo(conv(type, b));
              record.put(name, i.func.equals("COUNT") ? String.valueOf(vs.size()) : vs.isEmpty() ? null
                  : i.func.equals("MIN") ? Collections.min(vs, by) : i.func.equals("MAX") ? Collections.max(vs, by)
                  : String.valueOf(i.func.equals("SUM") ? sum : sum / vs.size()));
            }
          }
          out.add(record);
        }
      }
      return out.size() > limit ? out.subList(0, limit) : out;
    }
  }
}
