/*
 * Acts as the invocation handler of a JDBC Connection proxy whose real work is SOAP over HTTP. The
 * constructor logs in through call while sessionId is still null, so that first envelope carries
 * no session header. Every later call goes to the returned serverUrl with the session id in a
 * SessionHeader. describe, query and getDeleted each build a request body and let call post it and
 * return the answer's result element, then read it with the children and text helpers, which
 * SalesforceStatement also uses on the returned records. Described tables are cached for the life
 * of the connection.
 */
package VelriLin;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The java.sql.Connection behind ConnectionFactory.create (through a proxy). It logs in with a SOAP
 * login at LoginURL (User; Password followed by SecurityToken), keeps the session id and the server
 * URL of the answer, and calls describeSObject, query and getDeleted there, each within Timeout
 * seconds (0: no limit). A SOAP fault becomes a DriverException with the fault's message.
 * Statements are SalesforceStatements; close and the plain questions are answered, and any other
 * call is not supported.
 */
public class SalesforceConnection implements InvocationHandler {
  final ConnectionSettings settings;
  private int timeout;
  private String namespace;
  private String serverUrl;
  private String sessionId;
  private boolean closed = false;
  /**
   * Keyed by the lower-cased table name, so "Account" and "account" share one describeSObject
   * call; entries are never removed.
   */
  private Hashtable<String, List<FieldDescriptor>> described = new Hashtable<String, List<FieldDescriptor>>();

  SalesforceConnection(ConnectionSettings settings) throws DriverException {
    this.settings = settings;
    // Timeout is given in seconds and stored in milliseconds for HttpURLConnection, where 0 means
    // no limit: "30" gives 30000 and a blank value gives 0. A non-numeric value makes parseInt
    // throw out of the constructor.
    timeout = settings.get("Timeout").trim().length() == 0 ? 0 : Integer.parseInt(settings.get("Timeout").trim()) * 1000;
    String loginUrl = settings.get("LoginURL");
    // The enterprise endpoint (/Soap/c/) and the partner one (/Soap/u/) take the same calls.
    namespace = loginUrl.contains("/Soap/c/") ? "urn:enterprise.soap.sforce.com" : "urn:partner.soap.sforce.com";
    // Password and SecurityToken are joined before escaping. A null setting is escaped to an empty
    // string, so it still sends the element.
    Element result = call(loginUrl, "<login><username>" + escape(settings.get("User")) + "</username><password>"
        + escape(settings.get("Password") + settings.get("SecurityToken")) + "</password></login>");
    // Both values come from the login result and are used by every later call.
    serverUrl = text(result, "serverUrl");
    sessionId = text(result, "sessionId");
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    // After close, only close, isClosed and isValid still answer, so closing twice is harmless.
    if (closed && !name.equals("close") && !name.equals("isClosed") && !name.equals("isValid"))
      throw new DriverException("The connection is closed.");
    switch (name) {
      // The proxy is passed rather than this handler, so a statement's getConnection returns the
      // object the caller holds.
      case "createStatement": return SalesforceStatement.create(this, (Connection) proxy, null);
      case "prepareStatement": return SalesforceStatement.create(this, (Connection) proxy, (String) args[0]);
      case "close": closed = true; return null;
      case "isClosed": return closed;
      case "isValid": return !closed;
      case "getAutoCommit": return true;
      case "isReadOnly": return true;
      case "getTransactionIsolation": return Connection.TRANSACTION_NONE;
      case "getWarnings": case "clearWarnings": case "getCatalog": case "getSchema": return null;
      // Object's methods also arrive through invoke; identity of the proxy keeps equals and
      // hashCode consistent with each other.
      case "equals": return proxy == args[0];
      case "hashCode": return System.identityHashCode(proxy);
      case "toString": return "Salesforce connection " + settings.get("User") + " at " + serverUrl;
      default: throw new SQLFeatureNotSupportedException(name + " is not supported.");
    }
  }

  /**
   * The descriptors of a table's columns, from describeSObject: ColumnName, SystemDataType,
   * int_dstype (the Salesforce type), referenceto and relationshipName; the first also carries the
   * table's child relationships (childtables, childtableRelatedFields, RelationshipNames).
   */
  List<FieldDescriptor> describe(String table) throws DriverException {
    // A cached list is returned as is, so describeSObject runs at most once per table name per
    // connection.
    List<FieldDescriptor> fields = described.get(table.toLowerCase());
    if (fields != null) return fields;
    Element result = call(serverUrl, "<describeSObject><sObjectType>" + escape(table) + "</sObjectType></describeSObject>");
    fields = new Vector<FieldDescriptor>();
    for (Element field : children(result, "fields")) {
      String type = text(field, "type");
      // boolean, int, double, date and datetime pass through, currency and percent become double,
      // and every other Salesforce type becomes string: "currency" gives "double", "reference"
      // gives "string".
      String systemType = type.matches("boolean|int|double|date|datetime") ? type : type.matches("currency|percent") ? "double" : "string";
      fields.add(new FieldDescriptor().setAttribute("ColumnName", text(field, "name")).setAttribute("SystemDataType", systemType)
          .setAttribute("int_dstype", type).setAttribute("referenceto", text(field, "referenceTo"))
          .setAttribute("relationshipName", text(field, "relationshipName")));
    }
    // Three comma-joined lists, one entry added to each per child relationship. A null part is
    // added as an empty string: relationships (Contact, AccountId, Contacts) then (Note, ParentId,
    // null) give "Contact,Note", "AccountId,ParentId" and "Contacts,".
    String[] lists = { "", "", "" };
    for (Element child : children(result, "childRelationships")) {
      String[] parts = { text(child, "childSObject"), text(child, "field"), text(child, "relationshipName") };
      for (int i = 0; i < 3; i++) lists[i] += (lists[i].length() > 0 ? "," : "") + (parts[i] == null ? "" : parts[i]);
    }
    // The relationship lists ride on the first descriptor only, which is where
    // SalesforceStatement.isChild reads childtables.
    fields.get(0).setAttribute("childtables", lists[0]).setAttribute("childtableRelatedFields", lists[1]).setAttribute("RelationshipNames", lists[2]);
    // Only a described table is cached, so a call that threw is tried again on the next describe.
    described.put(table.toLowerCase(), fields);
    return fields;
  }

  /** The records a SOQL query selects. */
  List<Element> query(String soql) throws DriverException {
    // children takes only the direct records children of the result, so a sub-query's records stay
    // nested inside each record, where SalesforceStatement.flatten finds them.
    return children(call(serverUrl, "<query><queryString>" + escape(soql) + "</queryString></query>"), "records");
  }

  /** The records of a table deleted between two dates (id, deletedDate). */
  List<Element> getDeleted(String table, String start, String end) throws DriverException {
    return children(call(serverUrl, "<getDeleted><sObjectType>" + escape(table) + "</sObjectType><startDate>" + escape(start)
        + "</startDate><endDate>" + escape(end) + "</endDate></getDeleted>"), "deletedRecords");
  }

  /** Sends one SOAP call and returns the result element of the answer. */
  private Element call(String url, String body) throws DriverException {
    try {
      // Each SOAP call opens its own HttpURLConnection; the same timeout bounds both connecting
      // and reading.
      HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
      http.setConnectTimeout(timeout);
      http.setReadTimeout(timeout);
      http.setDoOutput(true);
      http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
      http.setRequestProperty("SOAPAction", "\"\"");
      // The session header is added only once login has set sessionId.
      String header = sessionId == null ? "" : "<soapenv:Header><SessionHeader><sessionId>" + sessionId + "</sessionId></SessionHeader></soapenv:Header>";
      try (OutputStream out = http.getOutputStream()) {
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\""
            + namespace + "\">" + header + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
      }
      // Status codes of 400 and above are read from the error stream, since a SOAP fault comes
      // back with an error status and a fault body.
      InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
      if (in == null) throw new DriverException("Salesforce at " + url + " answered HTTP " + http.getResponseCode());
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness is needed for getLocalName and getElementsByTagNameNS; without it
      // local names are null and no element would match.
      factory.setNamespaceAware(true);
      Element answer = factory.newDocumentBuilder().parse(in).getDocumentElement();
      // The wildcard namespace finds the first Fault or result element anywhere in the answer,
      // whatever its prefix; a fault is checked first because it has no result.
      Node fault = answer.getElementsByTagNameNS("*", "Fault").item(0);
      if (fault != null) throw new DriverException(text((Element) fault, "faultstring"));
      Node result = answer.getElementsByTagNameNS("*", "result").item(0);
      if (result == null) throw new DriverException("Salesforce at " + url + " answered with no result.");
      return (Element) result;
    } catch (DriverException e) {
      throw e;
    } catch (Exception e) {
      throw new DriverException("Salesforce at " + url + ": " + e.getMessage());
    }
  }

  private static String escape(String text) {
    // Only &, < and > are replaced, which is enough for element text; the values are never placed
    // in attributes.
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /** The child elements of that local name. */
  static List<Element> children(Element element, String name) {
    List<Element> list = new ArrayList<Element>();
    // Only direct children are scanned, matched by local name regardless of prefix.
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && name.equals(n.getLocalName())) list.add((Element) n);
    return list;
  }

  /** The text of the child elements of that local name, joined by commas; null when there is none. */
  static String text(Element element, String name) {
    String text = null;
    // Two referenceTo children "Account" and "Contact" give "Account,Contact"; no child gives
    // null, not an empty string.
    for (Element child : children(element, name)) text = text == null ? child.getTextContent() : text + "," + child.getTextContent();
    return text;
  }
}
