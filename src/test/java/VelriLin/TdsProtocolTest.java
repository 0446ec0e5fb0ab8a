/*
 * Exercises TdsProtocol's static helpers against hand-built TDS byte layouts: packet framing,
 * PRELOGIN, LOGIN7, SQL batch and RPC requests, server tokens, and the encoding of each data type.
 * Requests are built with TdsOutputStream and parsed with the read methods, while server tokens
 * are written and compared as hex strings. valuesRoundTrip writes every type with writeValueByType
 * and expects readValueByType to return the same value, including NULL where the type allows it.
 * Layouts differ by TDS version, so a version constant goes into every call.
 */
package VelriLin;

import static VelriLin.TdsProtocol.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class TdsProtocolTest {
  static final long V74 = TDS_VERSION_74;
  /**
   * Every column made by meta carries this collation, and its five bytes reappear after the
   * NVARCHAR type info in serverTokens.
   */
  static final CollationInfo LATIN1 = CollationFactory.fromValue(0xD0040934L); // 09 04 D0 00 34

  static String hex(TdsOutputStream out) {
    return HexFormat.of().formatHex(out.toByteArray());
  }

  /**
   * Spaces are stripped so that expected bytes can be grouped by field.
   */
  static byte[] bytes(String hex) {
    return HexFormat.of().parseHex(hex.replace(" ", ""));
  }

  static ColumnMetaData meta(byte type, int maxLength, int precision, int scale) {
    ColumnMetaData meta = new ColumnMetaData();
    meta.type = type;
    meta.maxLength = maxLength;
    meta.precision = (short) precision;
    meta.scale = (short) scale;
    meta.collation = LATIN1;
    return meta;
  }

  @Test
  void framing() throws Exception {
    // Only the first 3 of the 4 data bytes are framed, so the length is 8 header bytes plus 3,
    // which is 11 (000b, big-endian). Packet id 257 keeps only its low byte, 1.
    byte[] packet = wrapPacket(PACKET_TYPE_TABULAR_RESULT, PACKET_STATUS_EOM, (short) 53, (short) 257, new byte[] {1, 2, 3, 9}, 3);
    assertEquals("0401000b00350100010203", HexFormat.of().formatHex(packet));
    PacketMessage message = readPacket(packet);
    assertEquals(4, message.header.type);
    assertEquals(1, message.header.status);
    assertEquals(11, message.header.length);
    assertEquals(53, message.header.spid);
    assertEquals(1, message.header.packetId);
    assertArrayEquals(new byte[] {1, 2, 3}, message.data);
    // a packet not yet fully received
    assertNull(readPacket(Arrays.copyOf(packet, 9)));
  }

  @Test
  void preLogin() throws Exception {
    // VERSION, ENCRYPTION (not supported), INSTOPT, THREADID, MARS, terminator; then the data
    byte[] client = bytes("00 001a 0006 01 0020 0001 02 0021 000c 03 002d 0004 04 0031 0001 ff"
        + "0c000fa00000 02 4d5353514c536572766572 00 39300000 00"); // instance "MSSQLServer"
    EnvChangeInfo info = readPreLogin(new TdsInputStream(client));
    assertEquals(ENCRYPT_NOT_SUP, info.encryption);
    assertEquals("MSSQLServer", info.instanceName);
    assertEquals(12345, info.threadId);
    assertEquals(0, info.mars);
    assertEquals(0, info.subBuild);
    assertEquals(0x0c000fa0, info.version);

    TdsOutputStream out = new TdsOutputStream();
    writePreLogin(out, 0x0f001000, (short) 7, false);
    // With a zero-length thread id, the offsets run 0x1a, 0x20, 0x21, 0x22, 0x22. That covers six
    // version bytes, one encryption byte, an empty instance name that is only its 00 terminator,
    // and one MARS byte.
    assertEquals("00001a0006" + "0100200001" + "0200210001" + "0300220000" + "0400220001" + "ff"
        + "0f0010000007" + "02" + "00" + "00", hex(out));
    // read back, with its empty thread id
    info = readPreLogin(new TdsInputStream(out.toByteArray()));
    assertEquals(0x0f001000, info.version);
    assertEquals(7, info.subBuild);
  }

  // A LOGIN7 record of TDS 7.4: 94 fixed bytes, then the strings in UTF-16LE (the password obfuscated)
  static byte[] login7(String... values) {
    TdsOutputStream fixed = new TdsOutputStream(), data = new TdsOutputStream();
    for (int i = 0; i < values.length; i++) {
      byte[] text = TdsOutputStream.encode(values[i], Charsets.UNICODE);
      for (int j = 0; i == 2 && j < text.length; j++)
        text[j] = (byte) ((((text[j] & 0xFF) << 4) | ((text[j] & 0xFF) >>> 4)) ^ 0xA5);
      // Offsets count from the start of the record, so each is 94 plus the string bytes already
      // placed. Lengths are in characters, not bytes.
      fixed.writeUnsignedShort(94 + data.size());
      fixed.writeUnsignedShort(values[i].length());
      data.writeBytes(text);
      if (i == 8) fixed.writeBytes(new byte[6]); // client id, after the database
    }
    // 94 = nine 4-byte ints (36) + nine offset/length pairs (36) + 6 client id bytes + three more
    // pairs (12) + the 4-byte SSPI length.
    for (int i = 0; i < 3; i++) { // SSPI, attach file, change password
      fixed.writeUnsignedShort(94 + data.size());
      fixed.writeUnsignedShort(0);
    }
    fixed.writeInt(0); // SSPI long length
    TdsOutputStream out = new TdsOutputStream();
    // The first int is the total length, checked against info.length. The second is the same
    // 74000004 that the LOGINACK test writes, and the third is the packet size 4096 that
    // readServerInfo reports.
    for (int value : new int[] {94 + data.size(), 0x74000004, 4096, 7, 4242, 0, 0x000003e0, -120, 0x409})
      out.writeInt(value);
    out.writeBytes(fixed.toByteArray());
    out.writeBytes(data.toByteArray());
    return out.toByteArray();
  }

  @Test
  void login() throws Exception {
    byte[] record = login7("host1", "alice@example.com", "pa55\u00e9Word", "jdbc app", "127.0.0.1", "", "ODBC", "us_english", "Salesforce");
    ServerInfo info = readServerInfo(new TdsInputStream(record));
    assertEquals(record.length, info.length);
    assertEquals(4096, info.packetSize);
    assertEquals("host1", info.hostName);
    assertEquals("alice@example.com", info.userName);
    assertEquals("pa55\u00e9Word", info.password);
    assertEquals("jdbc app", info.appName);
    assertEquals("Salesforce", info.database);
  }

  static void allHeaders(TdsOutputStream out, boolean trace) {
    // 22 = a 4-byte total length + an 18-byte transaction descriptor header (4 length, 2 type, 8
    // descriptor, 4 count). The trace header adds 26 = 4 + 2 + 20, so the total is 48, as the
    // batch test expects.
    out.writeInt(trace ? 22 + 26 : 22);
    out.writeInt(18); // transaction descriptor
    out.writeUnsignedShort(2);
    out.writeLong(0);
    out.writeInt(1);
    if (trace) { // trace activity, skipped
      out.writeInt(26);
      out.writeUnsignedShort(3);
      out.writeBytes(new byte[20]);
    }
  }

  static void parameter(TdsOutputStream out, String name, ColumnMetaData meta, Object value) throws Exception {
    // A parameter is its name with a one-byte length, a status byte of 0, its type info and its
    // value.
    TdsValueWriter.writeBVarChar(out, name);
    out.writeByte(0);
    writeTypeInfo(out, V74, meta);
    writeValue(out, V74, meta, value);
  }

  @Test
  void sqlBatchAndRpc() throws Exception {
    TdsOutputStream batch = new TdsOutputStream();
    allHeaders(batch, true);
    batch.writeBytes(TdsOutputStream.encode("SELECT Name FROM Account", Charsets.UNICODE));
    TokenHeader sql = readHeaderRecord(new TdsInputStream(batch.toByteArray()));
    assertEquals(48, sql.headers.totalLength);
    assertEquals("SELECT Name FROM Account", sql.sqlText);

    // sp_executesql by id after two headers, with an int, a date and a time(0) parameter
    TdsOutputStream rpc = new TdsOutputStream();
    allHeaders(rpc, true);
    // 0xFFFF takes the place of a name length, so the procedure is given by the id that follows,
    // and then by two bytes of option flags.
    rpc.writeUnsignedShort(0xFFFF);
    rpc.writeUnsignedShort(PROC_ID_EXECUTE_SQL);
    rpc.writeUnsignedShort(0);
    String text = "SELECT Name FROM Account WHERE NumberOfEmployees > @P0 AND CreatedDate > @P1";
    parameter(rpc, "", meta(TYPE_NVARCHAR, 8000, 0, 0), text);
    parameter(rpc, "", meta(TYPE_NVARCHAR, 8000, 0, 0), "@P0 int,@P1 date,@P2 time(0)");
    parameter(rpc, "@P0", meta(TYPE_INTN, 4, 0, 0), 42);
    parameter(rpc, "@P1", meta(TYPE_DATENTYPE, 3, 0, 0), Date.valueOf("2024-02-29"));
    parameter(rpc, "@P2", meta(TYPE_TIMENTYPE, 3, 0, 0), LocalTime.of(13, 45, 30));
    TableInfo call = readTableDefinition(new TdsInputStream(rpc.toByteArray()), V74);
    assertEquals(PROC_ID_EXECUTE_SQL, call.procId);
    // The SQL text, the declaration list and the three values all count as parameters, five in
    // all.
    assertEquals(5, call.parameters.length);
    assertEquals(text, call.parameters[0].value);
    assertEquals("@P0", call.parameters[2].name);
    assertEquals(42, call.parameters[2].value);
    assertEquals(Date.valueOf("2024-02-29"), call.parameters[3].value);
    assertEquals(LocalTime.of(13, 45, 30), call.parameters[4].value);
  }

  @Test
  void serverTokens() throws Exception {
    TdsOutputStream out = new TdsOutputStream();
    writeLoginAck(out, V74, SQL_TYPE_TSQL, "SF", 0x0f000001);
    // 0e00 = 14 = 1 interface byte + 4 version bytes + 1 + 4 for SF in UTF-16LE + 4 program
    // version bytes. The version is big-endian while the token length is little-endian.
    assertEquals("ad0e00" + "01" + "74000004" + "0253004600" + "0f000001", hex(out));

    out.reset(); // type, new value, old value
    writeEnvChange(out, (byte) 1, "sf", "m");
    writeEnvChangeBytes(out, ENV_SQL_COLLATION, new byte[] {1, 2}, new byte[0]);
    // Each ENVCHANGE length counts the type byte and both values with their length bytes: 1 + 5 +
    // 3 = 9 for sf and m, and 1 + 3 + 1 = 5 for the collation bytes.
    assertEquals("e30900" + "01" + "0273006600" + "016d00" + "e30500" + "07" + "020102" + "00", hex(out));

    out.reset();
    writeInfoToken(out, V74, 5701, (byte) 2, (byte) 0, "hi", "S", "", 1);
    writeErrorToken(out, V74, 50000, (byte) 1, (byte) 16, "bad", "S", "", 1);
    // 5701 is 0x1645, stored little-endian. The message has a two-byte character count, the server
    // and procedure names one-byte counts, and the 7.4 line number four bytes. So hi gives
    // 4+1+1+6+3+1+4 = 20 (0x14), and bad gives 22 (0x16).
    assertEquals("ab1400" + "45160000" + "02" + "00" + "020068006900" + "015300" + "00" + "01000000"
        + "aa1600" + "50c30000" + "01" + "10" + "0300620061006400" + "015300" + "00" + "01000000", hex(out));

    out.reset();
    writeDone(out, V74, DONE_COUNT, (short) 0, 3);
    writeDone(out, V74, DONE_ERROR, (short) 0, 3);
    // From 7.2 on, the row count takes eight bytes. With DONE_ERROR instead of DONE_COUNT, the
    // count 3 is written as zero.
    assertEquals("fd" + "1000" + "0000" + "0300000000000000" + "fd" + "0200" + "0000" + "0000000000000000", hex(out));

    // COLMETADATA with an INT and an NVARCHAR(4000) column, then a ROW
    ColumnMetaData id = meta(TYPE_INTN, 4, 0, 0), name = meta(TYPE_NVARCHAR, 8000, 0, 0);
    out.reset();
    out.writeByte(TOKEN_COLMETADATA);
    out.writeUnsignedShort(2);
    writeColumnDescriptor(out, V74, null, "Id", 0, TYPE_INTN, (short) 4, (byte) 0, (byte) 0, COLUMN_FLAG_NULLABLE, null);
    writeRowColumn(out, V74, null, "Name", 0, name, COLUMN_FLAG_NULLABLE);
    out.writeByte(TOKEN_ROW);
    writeValue(out, V74, id, 7);
    writeValue(out, V74, name, "Ab");
    // Each column is a four-byte user type, flags 0100, its type info (INTN 26 04; NVARCHAR e7
    // with length 8000 = 401f plus the collation) and a one-byte-count name. In the ROW, the INTN
    // value has a length byte 04 and the NVARCHAR value a two-byte byte count 0400.
    assertEquals("810200" + "00000000" + "0100" + "2604" + "0249006400"
        + "00000000" + "0100" + "e7401f" + "0904d00034" + "044e0061006d006500"
        + "d1" + "0407000000" + "040041006200", hex(out));

    // TEXT in a row: text pointer, timestamp, value; NULL is an empty text pointer
    out.reset();
    writeValueWithNullCheck(out, V74, TYPE_TEXT, LATIN1, Integer.MAX_VALUE, (short) 0, (short) 0, "ab");
    writeValueWithNullCheck(out, V74, TYPE_TEXT, LATIN1, Integer.MAX_VALUE, (short) 0, (short) 0, null);
    // The pointer length 10 (16) is followed by 16 pointer bytes, 8 timestamp bytes, a four-byte
    // length of 2 and the bytes of ab; NULL is the single 00.
    assertEquals("10" + "00".repeat(16) + "00".repeat(8) + "02000000" + "6162" + "00", hex(out));
  }

  @Test
  void tokensBeforeTds72() throws Exception {
    // TDS 7.1: a four-byte row count (zero unless DONE_COUNT), a two-byte line number, a two-byte user type
    TdsOutputStream out = new TdsOutputStream();
    writeDone(out, TDS_VERSION_71_REV1, DONE_MORE, (short) 0, 3);
    writeErrorToken(out, TDS_VERSION_71_REV1, 1, (byte) 1, (byte) 16, "", "", "", 7);
    writeColumnDescriptor(out, TDS_VERSION_71_REV1, null, "", 0, TYPE_INT4, (short) 4, (byte) 0, (byte) 0, (short) 0, null);
    // The error token length is 12 = 4 + 1 + 1 + 2 + 1 + 1 + 2. The column has a two-byte user
    // type and two-byte flags, and INT4 (38) carries no length byte.
    assertEquals("fd" + "0100" + "0000" + "00000000" + "aa0c00" + "01000000" + "01" + "10" + "0000" + "00" + "00" + "0700"
        + "0000" + "0000" + "38" + "00", hex(out));
  }

  @Test
  void valuesRoundTrip() throws Exception {
    byte[] blob = {0, 1, -2, 127};
    // Each case is type, max length, precision, scale, value, and optionally a TDS version. Only
    // the first nine, the non-nullable fixed types, skip the null round trip.
    Object[][] cases = {
        {TYPE_INT1, 1, 0, 0, 200}, {TYPE_INT2, 2, 0, 0, (short) -2}, {TYPE_INT4, 4, 0, 0, -70000},
        {TYPE_INT8, 8, 0, 0, -5L << 40}, {TYPE_BIT, 1, 0, 0, true}, {TYPE_FLOAT4, 4, 0, 0, 1.5f},
        {TYPE_FLOAT8, 8, 0, 0, -2.25}, {TYPE_DATETIME, 8, 0, 0, Timestamp.valueOf("2024-02-29 13:45:30.5")},
        {TYPE_DATETIME4, 4, 0, 0, Timestamp.valueOf("2024-02-29 13:45:00")},
        // nullable from here on
        {TYPE_INTN, 1, 0, 0, 200}, {TYPE_INTN, 2, 0, 0, (short) -2}, {TYPE_INTN, 4, 0, 0, -70000},
        {TYPE_INTN, 8, 0, 0, 1L << 40}, {TYPE_BITN, 1, 0, 0, false}, {TYPE_FLOATN, 4, 0, 0, 1.5f},
        {TYPE_FLOATN, 8, 0, 0, -2.25}, {TYPE_DECIMALN, 17, 9, 2, -123.45}, {TYPE_DECIMALN, 17, 18, 4, 12345678.9012},
        {TYPE_DATETIMEN, 8, 0, 0, Timestamp.valueOf("1899-12-31 23:59:59")},
        {TYPE_DATETIMEN, 4, 0, 0, Timestamp.valueOf("2079-06-06 23:59:00")},
        {TYPE_DATENTYPE, 3, 0, 0, Date.valueOf("2024-02-29")}, {TYPE_TIMENTYPE, 5, 0, 7, LocalTime.of(13, 45, 30, 123456700)},
        {TYPE_TIMENTYPE, 3, 0, 0, LocalTime.of(13, 45, 30)},
        {TYPE_DATETIME2N, 8, 0, 7, Timestamp.valueOf("0001-01-01 13:45:30.1234567")},
        {TYPE_GUID, 16, 0, 0, UUID.fromString("6f9619ff-8b86-d011-b42d-00c04fc964ff")},
        {TYPE_BIGCHAR, 10, 0, 0, "abc"}, {TYPE_BIGVARCHAR, 8000, 0, 0, "Z\u00fcrich"},
        {TYPE_NCHAR, 20, 0, 0, "Ab"}, {TYPE_NVARCHAR, 8000, 0, 0, "Z\u00fcrich \u2713"},
        {TYPE_BIGBINARY, 4, 0, 0, blob}, {TYPE_BIGVARBINARY, 8000, 0, 0, blob}, {TYPE_BIGVARBINARY, 0xFFFF, 0, 0, blob},
        {TYPE_TEXT, Integer.MAX_VALUE, 0, 0, "text"}, {TYPE_NTEXT, 2147483646, 0, 0, "ntext \u2713"},
        // max length before TDS 7.2: a two-byte length, not PLP
        {TYPE_BIGVARCHAR, 0xFFFF, 0, 0, "max", TDS_VERSION_71}, {TYPE_NVARCHAR, 0xFFFF, 0, 0, "max", TDS_VERSION_71},
    };
    for (int i = 0; i < cases.length; i++) {
      Object[] c = cases[i];
      long version = (c.length > 5) ? (Long) c[5] : V74;
      for (Object value : (i < 9) ? new Object[] {c[4]} : new Object[] {c[4], null}) {
        TdsOutputStream out = new TdsOutputStream();
        byte type = (Byte) c[0];
        // (short)(int) unboxes the Integer before narrowing, since casting an Object that holds an
        // Integer straight to short would fail.
        writeValueByType(out, version, type, LATIN1, (Integer) c[1], (short) (int) c[2], (short) (int) c[3], value);
        Object read = readValueByType(new TdsInputStream(out.toByteArray()), version, type, LATIN1, (Integer) c[1], (short) (int) c[2], (short) (int) c[3]);
        String what = "type 0x" + Integer.toHexString(type & 0xFF) + " length " + c[1] + ": " + value;
        if (value instanceof byte[])
          assertArrayEquals((byte[]) value, (byte[]) read, what);
        else
          assertEquals(value, read, what);
      }
    }
  }

  @Test
  void plpLayoutAndRefusedTypes() throws Exception {
    // NVARCHAR(MAX) from TDS 7.2: total length, one chunk, terminator; NULL is all ones
    TdsOutputStream out = new TdsOutputStream();
    writeValueByType(out, V74, TYPE_NVARCHAR, LATIN1, 0xFFFF, (short) 0, (short) 0, "A");
    writeValueByType(out, V74, TYPE_NVARCHAR, LATIN1, 0xFFFF, (short) 0, (short) 0, null);
    // The total length 2 and the chunk length 2 are byte counts, because A is the two UTF-16LE
    // bytes 4100.
    assertEquals("0200000000000000" + "02000000" + "4100" + "00000000" + "ffffffffffffffff", hex(out));
    // VARBINARY(MAX) of unknown length in two chunks, then the next value
    TdsInputStream in = new TdsInputStream(bytes("feffffffffffffff 02000000 0102 01000000 03 00000000 0409"));
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) readValueByType(in, V74, TYPE_BIGVARBINARY, null, 0xFFFF, (short) 0, (short) 0));
    // 0409 read little-endian is 0x0904, which shows the reader stopped right after the
    // terminator.
    assertEquals(0x0904, in.readUnsignedShort());

    // XML is refused when its type info is written and MONEY when a value is read, each with the
    // type's name in the message.
    DataTypeException e = assertThrows(DataTypeException.class, () -> writeTypeInfo(new TdsOutputStream(), V74, meta(TYPE_XML, 0, 0, 0)));
    assertTrue(e.getMessage().contains("XMLTYPE"), e.getMessage());
    e = assertThrows(DataTypeException.class, () -> readValueByType(new TdsInputStream(new byte[8]), V74, TYPE_MONEY, null, 8, (short) 0, (short) 0));
    assertTrue(e.getMessage().contains("MONEYTYPE"), e.getMessage());
  }
}
