/*
 * Accepts TDS clients on the loopback interface, one thread per socket, and for each one reads
 * whole messages, dispatches on packet type and sends back one reply message. PRELOGIN gets a
 * fixed answer. LOGIN7 opens a driver connection with the client's user and password on top of the
 * daemon's settings. SQL batches and RPC calls both end in query, which runs a PreparedStatement
 * and turns its result set into COLMETADATA and ROW tokens. Per-client state lives in serve's
 * locals (version, packet size, connection and prepared statements), while the settings are shared
 * and only read after start.
 */
package VelriLin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TDS (SQL Server protocol) server in front of this driver: each client's login opens a
 * connection of the driver, and each SQL batch or RPC request it sends runs through that
 * connection. It runs only when licensed.
 */
public class DaemonBase {
  /**
   * The URL handed to DriverManager; the options travel in Properties, not in the URL.
   */
  private static final String URL = "jdbc:salesforce:";
  /**
   * One collation for every column and value written, also sent in the collation ENVCHANGE at
   * login.
   */
  private static final CollationInfo COLLATION = CollationFactory.fromValue(0xD0040934L);
  // The version its PRELOGIN answer gives: 11.0.2100, SQL Server 2012, the first to speak TDS 7.4
  private static final int SERVER_VERSION = 0x0B000834;
  // A statement's text in quotes, or a @name in it (@@name is the server's, not a parameter)
  private static final Pattern NAMES = Pattern.compile("'(?:[^']|'')*'|@@?\\w+");

  /**
   * False here; start and verifyLicense refuse to go on until something sets it.
   */
  protected boolean licensed = false;
  private ServerSocket server;
  /**
   * Driver options from start, with keys lower-cased and spaces removed; each login clones them
   * before adding its own user and password.
   */
  private Properties settings = new Properties();

  /**
   * Refuses to go on without a licence, saying which product and how to install one.
   */
  protected void verifyLicense(String typeOfLicense, String product) throws Exception {
    if (!licensed) {
      throw new Exception(product + " is not licensed on this machine (found: " + typeOfLicense
          + "). Install a license with -installlicense.");
    }
  }

  /**
   * Listens on the Port given in the "Key=value;..." arguments (1433 when not given), on this
   * machine only, and serves each client on a thread of its own. The other arguments are the
   * driver's options. Returns once listening.
   */
  public void start(String arguments) throws Exception {
    if (!licensed) {
      throw new Exception("The daemon is not licensed. Install a license with -installlicense.");
    }
    // The default when the arguments hold no Port.
    String port = "1433";
    Hashtable<String, String> options = BindingUtil.parseOptions(arguments);
    // Port is matched without regard to case and never passed to the driver; any other key such as
    // "Security Token" is stored as "securitytoken".
    for (String key : options.keySet()) {
      if (key.equalsIgnoreCase("Port")) port = options.get(key).trim();
      else settings.put(key.replace(" ", "").toLowerCase(), options.get(key).trim());
    }
    // The backlog is 50 pending connections, and binding to loopback admits only local clients; a
    // Port that is not a number throws NumberFormatException before anything listens.
    server = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getLoopbackAddress());
    // The accept loop runs on its own thread so that start can return; the loop ends only when
    // accept throws an IOException.
    new Thread(() -> {
      try {
        while (true) {
          Socket client = server.accept();
          // Each client gets its own thread; clients share settings and licensed, and nothing
          // else.
          new Thread(() -> serve(client)).start();
        }
      } catch (IOException ex) { }
    }).start();
  }

  public int getPort() {
    // Valid only after start has bound the socket.
    return server.getLocalPort();
  }

  private void serve(Socket socket) {
    Connection conn = null;
    try {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      OutputStream out = socket.getOutputStream();
      // Replies are written as TDS 7.1 until LOGIN7 gives the client's version.
      long version = TdsProtocol.TDS_VERSION_71;
      // The packet size used until the login asks for another.
      int packetSize = 4096;
      // Prepared statements by handle, for this client only; a TreeMap, so lastKey gives the
      // highest handle in use.
      TreeMap<Integer, String[]> prepared = new TreeMap<Integer, String[]>();
      PacketMessage request;
      // One reply per request message; null means the client closed the stream between packets.
      while ((request = readMessage(in)) != null) {
        TdsOutputStream reply = new TdsOutputStream();
        // A read cursor over the joined body of all the packets in the message.
        TdsInputStream data = new TdsInputStream(request.data);
        if (request.header.type == TdsProtocol.PACKET_TYPE_PRELOGIN) {
          TdsProtocol.readPreLogin(data);
          // The answer is the same for every client.
          TdsProtocol.writePreLogin(reply, SERVER_VERSION, (short) 0, false);
        } else if (request.header.type == TdsProtocol.PACKET_TYPE_LOGIN7) {
          ServerInfo login = TdsProtocol.readServerInfo(data);
          // The client writes its version little-endian; TDS_VERSION_* hold it byte-swapped
          version = Integer.reverseBytes(login.tdsVersion);
          // Sizes below 512 are ignored and the default is kept; a request for 8000 makes every
          // later reply, this login's included, go out in packets of up to 8000 bytes.
          if (login.packetSize >= 512) packetSize = (int) login.packetSize;
          try {
            // Cloning per login keeps one client's user and password out of the shared settings.
            Properties info = (Properties) settings.clone();
            // A missing name or password is passed as an empty string.
            info.put("user", login.userName == null ? "" : login.userName);
            info.put("password", login.password == null ? "" : login.password);
            conn = DriverManager.getConnection(URL, info);
          } catch (Exception ex) {
            // The driver's message becomes the error text.
            TdsProtocol.writeErrorToken(reply, version, 18456, (byte) 1, (byte) 14, ex.getMessage(), "", "", 1);
            TdsProtocol.writeDone(reply, version, TdsProtocol.DONE_ERROR, (short) 0, 0);
            send(out, reply, packetSize, request.header.spid);
            // The break skips the send at the end of the loop, which is why this reply is sent
            // first; finally then closes the socket.
            break;
          }
          // A missing or empty database is reported as Salesforce.
          String database = login.database == null || login.database.length() == 0 ? "Salesforce" : login.database;
          Driver driver = DriverManager.getDriver(URL);
          // The reply is built in order: database change, collation, LOGINACK, packet size, then
          // DONE.
          TdsProtocol.writeEnvChange(reply, (byte) 1, database, "");
          TdsOutputStream collation = new TdsOutputStream();
          // The collation is written into its own buffer so it can become the new value of the
          // collation ENVCHANGE; the old value is empty.
          TdsProtocol.writeCollation(collation, version, COLLATION);
          TdsProtocol.writeEnvChangeBytes(reply, TdsProtocol.ENV_SQL_COLLATION, collation.toByteArray(), new byte[0]);
          // The version sent puts the driver's major version in the top byte and its minor version
          // in the next, so 15.0 gives 0x0F000000.
          TdsProtocol.writeLoginAck(reply, version, TdsProtocol.SQL_TYPE_TSQL, "Salesforce", driver.getMajorVersion() << 24 | driver.getMinorVersion() << 16);
          // Confirms, as text, the packet size now in use.
          TdsProtocol.writeEnvChange(reply, TdsProtocol.ENV_PACKET_SIZE, "" + packetSize, "");
          TdsProtocol.writeDone(reply, version, (short) 0, (short) 0, 0);
        } else if (request.header.type == TdsProtocol.PACKET_TYPE_SQL_BATCH && conn != null) {
          // ALL_HEADERS come before the text from TDS 7.2 on
          String sql = version >= TdsProtocol.TDS_VERSION_72 ? TdsProtocol.readHeaderRecord(data).sqlText : data.readRemainingString();
          runBatch(conn, sql, reply, version);
        } else if (request.header.type == TdsProtocol.PACKET_TYPE_RPC && conn != null) {
          // prepared belongs to this client, so handles from one client mean nothing on another.
          runProcedure(conn, TdsProtocol.readTableDefinition(data, version), prepared, reply, version);
        } else {
          // Also reached by SQL batch and RPC requests before a successful login, since conn is
          // still null then.
          TdsProtocol.writeErrorToken(reply, version, 0, (byte) 1, (byte) 16, "Requests of type " + request.header.type + " are not supported.", "", "", 1);
          TdsProtocol.writeDone(reply, version, TdsProtocol.DONE_ERROR, (short) 0, 0);
        }
        // Each reply echoes the spid from the request's header.
        send(out, reply, packetSize, request.header.spid);
      }
    } catch (Exception ex) {
    } finally {
      try {
        // The driver connection and socket close on every exit, including I/O errors that the
        // empty catch absorbs.
        if (conn != null) conn.close();
        socket.close();
      } catch (Exception ex) { }
    }
  }

  /**
   * Answers COLMETADATA, a ROW per row and DONE with the count, or ERROR and DONE with the error
   * flag. The statements that clients send by themselves (SET options, SELECT @@MAX_PRECISION, and
   * the COMMIT or ROLLBACK of a transaction: the driver only reads) are answered here, not by the
   * driver.
   */
  private void runBatch(Connection conn, String sql, TdsOutputStream reply, long version) throws Exception {
    try {
      // session stays true only while every statement is one the daemon answers itself; select
      // records whether any statement starts with SELECT.
      boolean session = true, select = false;
      // Statements are split at line breaks and ';', so "SET NOCOUNT ON; SELECT @@MAX_PRECISION"
      // gives two statements, both answered here.
      for (String s : sql.trim().split("\\s*[\r\n;]+\\s*")) {
        // Each pattern must match the whole statement, case ignored: "SET ANSI_NULLS ON" and "IF
        // @@TRANCOUNT > 0 COMMIT TRAN" match, while "SELECT 1" does not.
        session &= s.matches("(?is)SET\\s.*|SELECT\\s+@@MAX_PRECISION|IF\\s+@@TRANCOUNT\\s*>\\s*0\\s+(COMMIT|ROLLBACK)\\s+TRAN");
        select |= s.matches("(?is)SELECT.*");
      }
      int count = 0;
      // When every statement is answered here and one is a SELECT, a single @@MAX_PRECISION result
      // is written, even if the batch asked twice.
      if (session && select) {
        // @@MAX_PRECISION: the largest precision of a decimal, as SQL Server has it
        List<Object[]> rows = new ArrayList<Object[]>();
        rows.add(new Object[] { 38L });
        // Sent as one BIGINT column with an empty name.
        count = writeRows(reply, version, new String[] { "" }, new int[] { Types.BIGINT }, rows);
      } else if (!session) {
        count = query(conn, sql, new ArrayList<Object>(), reply, version);
      }
      // A batch of only SET or transaction statements ends with a bare DONE that carries no row
      // count.
      TdsProtocol.writeDone(reply, version, session && !select ? 0 : TdsProtocol.DONE_COUNT, (short) 0, count);
    } catch (Exception ex) {
      // Any failure becomes an ERROR token of class 16; String.valueOf turns a null message into
      // "null".
      TdsProtocol.writeErrorToken(reply, version, 0, (byte) 1, (byte) 16, String.valueOf(ex.getMessage()), "", "", 1);
      TdsProtocol.writeDone(reply, version, TdsProtocol.DONE_ERROR, (short) 0, 0);
    }
  }

  /**
   * Answers an RPC request for sp_executesql, sp_prepare, sp_execute, sp_prepexec or sp_unprepare,
   * by id or by name. A prepared statement is kept under a handle of the connection, which goes
   * back as the RETURNVALUE of the first parameter. A statement runs with each @name of its text
   * bound as a parameter, its value given by name or in the order of its declaration; then come
   * RETURNSTATUS and DONEPROC, or ERROR and DONEPROC with the error flag.
   */
  private void runProcedure(Connection conn, TableInfo call, TreeMap<Integer, String[]> prepared, TdsOutputStream reply, long version) throws Exception {
    ColumnInfo[] p = call.parameters;
    // Procedures are compared in lower case; an RPC by id has no name, so name is "".
    String name = call.procName == null ? "" : call.procName.toLowerCase();
    try {
      String[] statement = null;   // its text and its parameters' declaration
      int first = 1;               // the first parameter that gives a value
      Integer handle = null;
      // sp_prepexec both stores the statement and runs it at once.
      boolean prepExec = call.procId == TdsProtocol.PROC_ID_PREP_EXEC || name.equals("sp_prepexec");
      if (call.procId == TdsProtocol.PROC_ID_EXECUTE_SQL || name.equals("sp_executesql")) {
        // For sp_executesql, parameter 0 is the text and parameter 1 the declaration such as "@id
        // int"; values start at 2.
        statement = new String[] { (String) p[0].value, p.length > 1 ? (String) p[1].value : "" };
        first = 2;
      } else if (prepExec || call.procId == TdsProtocol.PROC_ID_PREPARE || name.equals("sp_prepare")) {
        // Handles count up from 1; removing the highest lets the next prepare reuse its number,
        // while lower gaps stay unused.
        handle = prepared.isEmpty() ? 1 : prepared.lastKey() + 1;
        // sp_prepare's parameters are handle, declaration and text, and they are stored as text
        // then declaration to match sp_executesql's order.
        prepared.put(handle, new String[] { (String) p[2].value, (String) p[1].value });
        if (prepExec) statement = prepared.get(handle);
        // For sp_prepexec, the values come after handle, declaration and text.
        first = 3;
      } else if (call.procId == TdsProtocol.PROC_ID_EXECUTE || name.equals("sp_execute")) {
        // For sp_execute, parameter 0 is the handle and the values start at 1.
        statement = prepared.get(((Number) p[0].value).intValue());
        if (statement == null) throw new Exception("No statement is prepared under the handle " + p[0].value + ".");
      } else if (call.procId == TdsProtocol.PROC_ID_UNPREPARE || name.equals("sp_unprepare")) {
        // Removing a handle that is not there is not an error.
        prepared.remove(((Number) p[0].value).intValue());
      } else {
        throw new Exception("The procedure " + (name.length() > 0 ? name : "" + call.procId) + " is not supported.");
      }
      if (statement != null) {
        List<String> declared = new ArrayList<String>();
        // The declaration's @names in order, lower-cased: "@a int, @b nvarchar(10)" gives @a and
        // @b.
        for (Matcher m = NAMES.matcher(statement[1] == null ? "" : statement[1]); m.find(); ) declared.add(m.group().toLowerCase());
        Map<String, Object> values = new HashMap<String, Object>();
        // An unnamed value takes the declared name at its position, so the first value of
        // sp_executesql fills the first declared name; more unnamed values than declared names
        // throw, and that is reported as an error.
        for (int i = first; i < p.length; i++)
          values.put(p[i].name == null || p[i].name.length() == 0 ? declared.get(i - first) : p[i].name.toLowerCase(), p[i].value);
        // Each @name becomes a ? of the driver, its value bound in its place
        List<Object> parameters = new ArrayList<Object>();
        Matcher m = NAMES.matcher(statement[0]);
        StringBuffer sql = new StringBuffer();
        // Only @names that have a value become ?; others, such as @@ROWCOUNT, stay in the text for
        // the driver.
        while (m.find())
          if (values.containsKey(m.group().toLowerCase())) {
            // A name used twice adds its value twice, so the values stay in the order of the ?
            // marks.
            parameters.add(values.get(m.group().toLowerCase()));
            m.appendReplacement(sql, "?");
          }
        m.appendTail(sql);
        int count = query(conn, sql.toString(), parameters, reply, version);
        // DONEINPROC is flagged MORE because RETURNSTATUS and DONEPROC follow.
        TdsProtocol.writeDoneInProc(reply, version, (short) (TdsProtocol.DONE_MORE | TdsProtocol.DONE_COUNT), (short) 0, count);
      }
      // Status 0 for every successful call, including sp_prepare and sp_unprepare, which run
      // nothing.
      TdsProtocol.writeReturnStatus(reply, 0);
      // Only a prepare returns a handle, written as a 4-byte INTN output value under the name of
      // parameter 0.
      if (handle != null) {
        ColumnMetaData type = new ColumnMetaData();
        type.type = TdsProtocol.TYPE_INTN;
        type.maxLength = 4;
        TdsProtocol.writeReturnValue(reply, version, (short) 0, p[0].name, (byte) 1, 0, (short) 0, type, handle);
      }
      TdsProtocol.writeDoneProc(reply, version, (short) 0, (short) 0, 0);
    } catch (Exception ex) {
      TdsProtocol.writeErrorToken(reply, version, 0, (byte) 1, (byte) 16, String.valueOf(ex.getMessage()), "", "", 1);
      // An error still closes the call with a flagged DONEPROC, so the client sees the request
      // end.
      TdsProtocol.writeDoneProc(reply, version, TdsProtocol.DONE_ERROR, (short) 0, 0);
    }
  }

  /**
   * Runs a query through the driver's PreparedStatement, the parameters bound in order, and writes
   * its rows. Returns their count.
   */
  private static int query(Connection conn, String sql, List<Object> parameters, TdsOutputStream reply, long version) throws Exception {
    List<Object[]> rows = new ArrayList<Object[]>();
    String[] names;
    int[] types;
    // The whole result set is read inside the block, before the statement closes.
    try (PreparedStatement st = conn.prepareStatement(sql)) {
      // Parameters are bound by position with setObject, so their Java types decide how the driver
      // treats them.
      for (int i = 0; i < parameters.size(); i++) st.setObject(i + 1, parameters.get(i));
      ResultSet rs = st.executeQuery();
      ResultSetMetaData md = rs.getMetaData();
      names = new String[md.getColumnCount()];
      types = new int[names.length];
      for (int i = 0; i < names.length; i++) {
        // Labels, so AS aliases name the columns.
        names[i] = md.getColumnLabel(i + 1);
        types[i] = md.getColumnType(i + 1);
      }
      while (rs.next()) {
        Object[] row = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
          // Each cell is read with the getter that matches its TDS type, so an INTEGER column is
          // read by getLong.
          byte type = tdsType(types[i]);
          row[i] = type == TdsProtocol.TYPE_INTN ? (Object) rs.getLong(i + 1)
              : type == TdsProtocol.TYPE_FLOATN ? (Object) rs.getDouble(i + 1)
              : type == TdsProtocol.TYPE_BITN ? (Object) rs.getBoolean(i + 1) : rs.getString(i + 1);
          // getLong, getDouble and getBoolean give 0 or false for NULL, so wasNull puts the null
          // back.
          if (rs.wasNull()) row[i] = null;
        }
        rows.add(row);
      }
    }
    return writeRows(reply, version, names, types, rows);
  }

  /** Writes COLMETADATA and a ROW per row. Returns their count. */
  private static int writeRows(TdsOutputStream reply, long version, String[] names, int[] types, List<Object[]> rows) throws Exception {
    reply.writeByte(TdsProtocol.TOKEN_COLMETADATA);
    // The column count is written as an unsigned 16-bit number.
    reply.writeUnsignedShort(names.length);
    for (int i = 0; i < names.length; i++) {
      byte type = tdsType(types[i]);
      // Every column is declared nullable, with the shared collation and the length maxLength
      // gives.
      TdsProtocol.writeColumnDescriptor(reply, version, null, names[i], 0, type, (short) maxLength(type, version), (byte) 0, (byte) 0, TdsProtocol.COLUMN_FLAG_NULLABLE, COLLATION);
    }
    for (Object[] row : rows) {
      reply.writeByte(TdsProtocol.TOKEN_ROW);
      for (int i = 0; i < names.length; i++) {
        byte type = tdsType(types[i]);
        // Values are written in column order, each by the same TDS type and length its column
        // declared.
        TdsProtocol.writeValueByType(reply, version, type, COLLATION, maxLength(type, version), (short) 0, (short) 0, row[i]);
      }
    }
    return rows.size();
  }

  // Whole numbers go as BIGINT, other numbers as FLOAT, booleans as BIT and the rest as text.
  private static byte tdsType(int jdbcType) {
    // DECIMAL and NUMERIC are also read with getDouble and sent as FLOAT; dates, times and every
    // other type go as text from getString.
    switch (jdbcType) {
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
        return TdsProtocol.TYPE_INTN;
      case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
        return TdsProtocol.TYPE_FLOATN;
      case Types.BIT: case Types.BOOLEAN:
        return TdsProtocol.TYPE_BITN;
      default:
        return TdsProtocol.TYPE_NVARCHAR;
    }
  }

  // Text is NVARCHAR(MAX) where the client's version has it, else NVARCHAR(4000)
  private static int maxLength(byte tdsType, long version) {
    // 8000 is a byte length: 4000 two-byte UTF-16 characters; 0xFFFF marks the MAX form.
    if (tdsType == TdsProtocol.TYPE_NVARCHAR) return version >= TdsProtocol.TDS_VERSION_72 ? 0xFFFF : 8000;
    // A BIT value takes 1 byte; BIGINT and FLOAT take 8.
    return tdsType == TdsProtocol.TYPE_BITN ? 1 : 8;
  }

  /**
   * Reads one message: its packets up to the one marked end of message, their data joined.
   * Null at the end of the stream.
   */
  private static PacketMessage readMessage(DataInputStream in) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    PacketMessage message;
    do {
      byte[] header = new byte[TdsProtocol.PACKET_HEADER_LENGTH];
      try {
        in.readFully(header);
      } catch (EOFException ex) {
        // Only an end of stream that falls between packets ends the message loop quietly; a stream
        // cut inside a packet throws instead.
        return null;
      }
      // Header bytes 2 and 3 hold the whole packet's length, big-endian and header included, so
      // bytes 0x01 0x2C give 300, and 300 minus the header length more bytes are read.
      byte[] packet = Arrays.copyOf(header, (header[2] & 0xFF) << 8 | header[3] & 0xFF);
      in.readFully(packet, header.length, packet.length - header.length);
      message = TdsProtocol.readPacket(packet);
      // Each packet's data is appended, while the header kept for the message is the last
      // packet's.
      body.write(message.data);
    } while ((message.header.status & TdsProtocol.PACKET_STATUS_EOM) == 0);
    message.data = body.toByteArray();
    return message;
  }

  /**
   * Sends the reply as tabular result packets of at most packetSize bytes.
   */
  private static void send(OutputStream out, TdsOutputStream reply, int packetSize, int spid) throws IOException {
    byte[] data = reply.toByteArray();
    // The data each packet can carry after its header.
    int room = packetSize - TdsProtocol.PACKET_HEADER_LENGTH;
    short id = 1;
    // The pos == 0 test lets an empty reply still go out as one packet holding only a header.
    for (int pos = 0; pos == 0 || pos < data.length; pos += room, id++) {
      int length = Math.min(room, data.length - pos);
      // Only the last packet is marked end of message: with room 4000, 10000 bytes go out in
      // packets of 4000, 4000 and 2000, and only the third is marked.
      short status = pos + length >= data.length ? TdsProtocol.PACKET_STATUS_EOM : TdsProtocol.PACKET_STATUS_NORMAL;
      // Packet ids count from 1 within each reply.
      out.write(TdsProtocol.wrapPacket(TdsProtocol.PACKET_TYPE_TABULAR_RESULT, status, (short) spid, id, Arrays.copyOfRange(data, pos, pos + length), length));
    }
    out.flush();
  }
}
