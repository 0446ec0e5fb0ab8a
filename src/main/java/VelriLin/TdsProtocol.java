/*
 * Encodes and decodes the wire format of a TDS connection as seen from the answering end: packets,
 * pre-login options, the login record, RPC requests and response tokens. readPacket turns a raw
 * buffer into a PacketMessage whose data the read methods parse through a TdsInputStream; the
 * write methods append tokens such as LOGINACK, ENVCHANGE, COLMETADATA parts, RETURNVALUE and DONE
 * to a TdsOutputStream, and wrapPacket adds the eight-byte header. Type handling rests on one
 * type-indicator byte: it picks the TYPE_INFO layout in writeTypeInfoBody and readTypeInfo and the
 * value codec in TdsValueWriter and TdsValueReader, while a tdsVersion argument picks field
 * widths. Every method is static and the class holds no state beyond constants. Failures are
 * rethrown as DataTypeException, with code 0 on most write paths and 1 on most read paths.
 */
package VelriLin;

import java.io.IOException;
import java.util.Vector;

/**
 * Class <code>TdsProtocol</code> provides some methods for
 * generic operations based on the TDS protocol.
 */
public class TdsProtocol
{
    /**
     * Version values are compared with >= to choose field widths, which works because each later
     * version is numerically larger: 0x70 < 0x71 < 0x01000071 < 0x02000972 < 0x03000A73 <
     * 0x03000B73 < 0x04000074.
     */
    public static final long TDS_VERSION_70 = 0x00000070;
    public static final long TDS_VERSION_71 = 0x00000071;
    public static final long TDS_VERSION_71_REV1 = 0x01000071;
    public static final long TDS_VERSION_72 = 0x02000972;
    public static final long TDS_VERSION_73A = 0x03000A73;
    public static final long TDS_VERSION_73B = 0x03000B73;
    public static final long TDS_VERSION_74 = 0x04000074;

    /**
     * Token bytes start each token that the write methods emit; values above 0x7F need the (byte)
     * cast and are stored negative, so 0xFD is held as -3 and written back as 0xFD.
     */
    public static final byte TOKEN_ALTNAME = (byte) 0x88;
    public static final byte TOKEN_ALTROW = (byte) 0xD3;
    public static final byte TOKEN_COLINFO = (byte) 0xA5;
    public static final byte TOKEN_COLMETADATA = (byte) 0x81;
    public static final byte TOKEN_DONE = (byte) 0xFD;
    public static final byte TOKEN_DONEINPROC = (byte) 0xFF;
    public static final byte TOKEN_DONEPROC = (byte) 0xFE;
    public static final byte TOKEN_ENVCHANGE = (byte) 0xE3;
    public static final byte TOKEN_ERROR = (byte) 0xAA;
    public static final byte TOKEN_FEATUREEXTACK = (byte) 0xAE;
    public static final byte TOKEN_INFO = (byte) 0xAB;
    public static final byte TOKEN_LOGINACK = (byte) 0xAD;
    public static final byte TOKEN_NBCROW = (byte) 0xD2;
    public static final byte TOKEN_OFFSET = (byte) 0x78;
    public static final byte TOKEN_ORDER = (byte) 0xA9;
    public static final byte TOKEN_RETURNSTATUS = (byte) 0x79;
    public static final byte TOKEN_RETURNVALUE = (byte) 0xAC;
    public static final byte TOKEN_ROW = (byte) 0xD1;
    public static final byte TOKEN_SESSIONSTATE = (byte) 0xE4;
    public static final byte TOKEN_SSPI = (byte) 0xED;
    public static final byte TOKEN_TABNAME = (byte) 0xA4;

    public static final byte FLAG_SET = 1;
    public static final byte FLAG_CLEAR = 0;

    public static final byte FLAG_SET_2 = 1;
    public static final byte FLAG_SET_3 = 1;
    /**
     * ENVCHANGE type codes, passed as the type argument of writeEnvChange and writeEnvChangeBytes
     * and written as the first byte of the token body.
     */
    public static final byte ENV_LANGUAGE = 2;
    public static final byte ENV_CHARSET = 3;
    public static final byte ENV_PACKET_SIZE = 4;
    public static final byte ENV_UNICODE_SORT_LOCALE_ID = 5;
    public static final byte ENV_UNICODE_SORT_FLAGS = 6;
    public static final byte ENV_SQL_COLLATION = 7;
    public static final byte ENV_BEGIN_TRANSACTION = 8;
    public static final byte ENV_COMMIT_TRANSACTION = 9;
    public static final byte ENV_ROLLBACK_TRANSACTION = 10;
    public static final byte ENV_ENLIST_DTC_TRANSACTION = 11;
    public static final byte ENV_DEFECT_TRANSACTION = 12;
    public static final byte ENV_DATABASE_MIRRORING = 13;
    public static final byte ENV_PROMOTE_TRANSACTION = 15;
    public static final byte ENV_TRANSACTION_MANAGER_ADDRESS = 16;
    public static final byte ENV_TRANSACTION_ENDED = 17;
    public static final byte ENV_RESET_CONNECTION_ACK = 18;
    public static final byte ENV_USER_INSTANCE = 19;
    public static final byte ENV_ROUTING = 20;
    /**
     * Pre-login option tokens; PRELOGIN_TERMINATOR is -1, the byte 0xFF, which readPreLogin
     * matches by casting the 255 from readUnsignedByte back to a byte.
     */
    public static final byte PRELOGIN_VERSION = 0;
    public static final byte PRELOGIN_ENCRYPTION = 1;
    public static final byte PRELOGIN_INSTOPT = 2;
    public static final byte PRELOGIN_THREADID = 3;
    public static final byte PRELOGIN_MARS = 4;
    public static final byte PRELOGIN_TRACEID = 5;
    public static final byte PRELOGIN_FEDAUTHREQUIRED = 6;
    public static final byte PRELOGIN_NONCEOPT = 7;
    public static final byte PRELOGIN_TERMINATOR = -1;
    /**
     * Values of the pre-login encryption option; writePreLogin always sends ENCRYPT_NOT_SUP.
     */
    public static final byte ENCRYPT_OFF = 0;
    public static final byte ENCRYPT_ON = 1;
    public static final byte ENCRYPT_NOT_SUP = 2;
    public static final byte ENCRYPT_REQ = 3;
    /**
     * Packet type values for header byte 0, given to wrapPacket as type and read back into
     * PacketHeader.type by readPacket.
     */
    public static final short PACKET_TYPE_NONE = 0;
    public static final short PACKET_TYPE_SQL_BATCH = 1;
    public static final short PACKET_TYPE_PRE_TDS7_LOGIN = 2;
    public static final short PACKET_TYPE_RPC = 3;
    public static final short PACKET_TYPE_TABULAR_RESULT = 4;
    public static final short PACKET_TYPE_ATTENTION = 6;
    public static final short PACKET_TYPE_BULK_LOAD = 7;
    public static final short PACKET_TYPE_TRANSACTION_MANAGER = 14;
    public static final short PACKET_TYPE_LOGIN7 = 16;
    public static final short PACKET_TYPE_SSPI = 17;
    public static final short PACKET_TYPE_PRELOGIN = 18;
    /**
     * Header status values are bit flags that can be OR-ed together; EOM marks the last packet of
     * a message.
     */
    public static final short PACKET_STATUS_NORMAL = 0;
    public static final short PACKET_STATUS_EOM = 1;
    public static final short PACKET_STATUS_IGNORE = 2;
    public static final short PACKET_STATUS_RESET_CONNECTION = 8;
    public static final short PACKET_STATUS_RESET_CONNECTION_SKIP_TRAN = 16;
    public static final byte BYTE_ORDER_X86 = 0;
    public static final byte BYTE_ORDER_68000 = 1;
    public static final byte CHAR_ASCII = 0;
    public static final byte CHAR_EBCDIC = 1;
    public static final byte FLOAT_IEEE_754 = 0;
    public static final byte FLOAT_VAX = 1;
    public static final byte FLOAT_ND5000 = 2;
    public static final byte DUMP_LOAD_ON = 0;
    public static final byte DUMP_LOAD_OFF = 1;
    public static final byte USE_DB_OFF = 0;
    public static final byte USE_DB_ON = 1;
    public static final byte INIT_DB_WARN = 0;
    public static final byte INIT_DB_FATAL = 1;
    public static final byte SET_LANG_OFF = 0;
    public static final byte SET_LANG_ON = 1;
    public static final byte INIT_LANG_WARN = 0;
    public static final byte INIT_LANG_FATAL = 1;
    public static final byte ODBC_OFF = 0;
    public static final byte ODBC_ON = 1;
    public static final byte USER_NORMAL = 0;
    public static final byte USER_SERVER = 1;
    public static final byte USER_REMUSER = 2;
    public static final byte USER_SQLREPL = 3;
    public static final byte INTEGRATED_SECURITY_OFF = 0;
    public static final byte INTEGRATED_SECURITY_ON = 1;
    public static final byte SQL_TYPE_DEFAULT = 0;
    public static final byte SQL_TYPE_TSQL = 1;
    public static final byte OLEDB_OFF = 0;
    public static final byte OLEDB_ON = 1;
    public static final byte CHANGE_PASSWORD_OFF = 0;
    public static final byte CHANGE_PASSWORD_ON = 1;
    public static final byte BINARY_XML_OFF = 0;
    public static final byte BINARY_XML_ON = 1;
    public static final byte USER_INSTANCE_OFF = 0;
    public static final byte USER_INSTANCE_ON = 1;
    /**
     * DONE status bits OR-ed into doneFlags; writeDone keeps the row count only when DONE_COUNT is
     * set, so flags 0x11 keep it and flags 0x01 send zero.
     */
    public static final short DONE_MORE = 0x01;
    public static final short DONE_ERROR = 0x02;
    public static final short DONE_INXACT = 0x04;
    public static final short DONE_COUNT = 0x10;
    public static final short DONE_ATTN = 0x20;
    public static final short DONE_SRVERROR = 0x100;

    /**
     * Type indicator bytes; each value selects one case in writeTypeInfoBody, readTypeInfo,
     * writeValueByType and readValueByType, so a new type needs a case in each of them.
     */
    public static final byte TYPE_NULL_ZERO = 0x00;
    public static final byte TYPE_ELEVEN = 0x0b;
    public static final byte TYPE_TWELVE = 0x0c;
    public static final byte TYPE_THIRTEEN = 0x0d;
    public static final byte TYPE_FOURTEEN = 0x0e;
    public static final byte TYPE_FIFTEEN = 0x0f;
    public static final byte TYPE_SIXTEEN = 0x10;
    public static final byte TYPE_SEVENTEEN = 0x11;
    public static final byte TYPE_EIGHTEEN = 0x12;
    public static final byte TYPE_TWENTY = 0x14;
    public static final byte TYPE_TWENTY_ONE = 0x15;
    public static final byte TYPE_NULL = 0x1f;
    public static final byte TYPE_INT1 = 0x30;
    public static final byte TYPE_BIT = 0x32;
    public static final byte TYPE_INT2 = 0x34;
    public static final byte TYPE_INT4 = 0x38;
    public static final byte TYPE_DATETIME4 = 0x3a;
    public static final byte TYPE_FLOAT4 = 0x3b;
    public static final byte TYPE_MONEY = 0x3c;
    public static final byte TYPE_DATETIME = 0x3d;
    public static final byte TYPE_FLOAT8 = 0x3e;
    public static final byte TYPE_MONEY4 = 0x7a;
    public static final byte TYPE_INT8 = 0x7f;
    public static final byte TYPE_GUID = 0x24;
    public static final byte TYPE_INTN = 0x26;
    public static final byte TYPE_DECIMAL = 0x37;
    public static final byte TYPE_NUMERIC = 0x3f;
    public static final byte TYPE_BITN = 0x68;
    public static final byte TYPE_DECIMALN = 0x6a;
    public static final byte TYPE_NUMERICN = 0x6c;
    public static final byte TYPE_FLOATN = 0x6d;
    public static final byte TYPE_MONEYN = 0x6e;
    public static final byte TYPE_DATETIMEN = 0x6f;
    public static final byte TYPE_DATENTYPE = 0x28;
    public static final byte TYPE_TIMENTYPE = 0x29;
    public static final byte TYPE_DATETIME2N = 0x2a;
    public static final byte TYPE_DATETIMEOFFSETN = 0x2b;
    public static final byte TYPE_CHAR = 0x2f;
    public static final byte TYPE_VARCHAR = 0x27;
    public static final byte TYPE_BINARY = 0x2d;
    public static final byte TYPE_VARBINARY = 0x25;
    /**
     * Negative literals are type bytes above 0x7F in two's complement, for example -91 + 256 = 165
     * = 0xA5.
     */
    public static final byte TYPE_BIGVARBINARY = -91;
    public static final byte TYPE_BIGVARCHAR = -89;
    public static final byte TYPE_BIGBINARY = -83;
    public static final byte TYPE_BIGCHAR = -81;
    public static final byte TYPE_NVARCHAR = -25;
    public static final byte TYPE_NCHAR = -17;
    public static final byte TYPE_XML = -15;
    public static final byte TYPE_UDT = -16;
    public static final byte TYPE_TEXT = (byte)0x23;
    public static final byte TYPE_IMAGE = (byte)0x22;
    public static final byte TYPE_NTEXT = (byte)0x63;
    public static final byte TYPE_SQLVARIANT = (byte)0x62;

    /**
     * Every packet header is eight bytes: type, status, a 16-bit length, a 16-bit SPID, the packet
     * id and the window; the length field counts these eight bytes too.
     */
    public static final short PACKET_HEADER_LENGTH = 8;
    /**
     * Column flag bits combined into the flags argument of writeColumnDescriptor;
     * COLUMN_FLAG_RESERVED_ODBC covers two bits, 0x40 and 0x80.
     */
    public static final short COLUMN_FLAG_NULLABLE = 0x01;
    public static final short COLUMN_FLAG_CASE_SENSITIVE = 0x02;
    public static final short COLUMN_FLAG_UPDATEABLE_READ_WRITE = 0x04;
    public static final short COLUMN_FLAG_UPDATEABLE_UNKNOWN = 0x08;
    public static final short COLUMN_FLAG_IDENTITY = 0x10;
    public static final short COLUMN_FLAG_COMPUTED = 0x20;
    public static final short COLUMN_FLAG_RESERVED_ODBC = 0xc0;
    public static final short COLUMN_FLAG_FIXED_LEN_CLR_TYPE = 0x100;
    public static final byte SCALE_FLAG_4 = (byte)0x04;
    public static final byte SCALE_FLAG_8 = (byte)0x08;
    public static final byte SCALE_FLAG_16 = (byte)0x10;
    public static final byte SCALE_FLAG_32 = (byte)0x20;
    /**
     * Sentinel arrays filled with 0xFF bytes, two, four and eight long.
     */
    public static final byte[] EMPTY_SENTINEL_2 = new byte[]{-1, -1};
    public static final byte[] EMPTY_SENTINEL_4 = new byte[]{-1, -1, -1, -1};
    public static final byte ZERO_BYTE = 0x00;
    public static final int ZERO_INT = 0;
    public static final byte[] EMPTY_SENTINEL_8 = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Two 0xFF bytes; readTableDefinition takes this prefix to mean that a numeric procedure id
     * follows instead of a procedure name.
     */
    public static final byte[] PROC_ID_SWITCH = new byte[]{-1, -1};
    /**
     * Procedure ids that can follow PROC_ID_SWITCH and are stored in TableInfo.procId.
     */
    public static final short PROC_ID_CURSOR = 1;
    public static final short PROC_ID_CURSOR_OPEN = 2;
    public static final short PROC_ID_CURSOR_PREPARE = 3;
    public static final short PROC_ID_CURSOR_EXECUTE = 4;
    public static final short PROC_ID_CURSOR_PREP_EXEC = 5;
    public static final short PROC_ID_CURSOR_UNPREPARE = 6;
    public static final short PROC_ID_CURSOR_FETCH = 7;
    public static final short PROC_ID_CURSOR_OPTION = 8;
    public static final short PROC_ID_CURSOR_CLOSE = 9;
    public static final short PROC_ID_EXECUTE_SQL = 10;
    public static final short PROC_ID_PREPARE = 11;
    public static final short PROC_ID_EXECUTE = 12;
    public static final short PROC_ID_PREP_EXEC = 13;
    public static final short PROC_ID_PREP_EXEC_RPC = 14;
    public static final short PROC_ID_UNPREPARE = 15;
    public static final int PARAM_ONE = 1;
    public static final int PARAM_TWO = 2;
    public static final int PARAM_THREE = 3;
    /**
     * RPC option bits, of the kind held in the optionFlags value that readTableDefinition reads
     * after the procedure.
     */
    public static final short RPC_OPTION_WITH_RECOMPILE = 1;
    public static final short RPC_OPTION_NO_METADATA = 2;
    public static final short RPC_OPTION_REUSE_METADATA = 4;
    public static final short PARAM_STATUS_BY_REF_VALUE = 1;
    public static final short PARAM_STATUS_DEFAULT_VALUE = 2;
    /**
     * Lengths indexed by Math.max(scale - 1, 0) in lookupLengthByScale, so seven entries cover
     * scales 0 to 7; DATETIME2 with scale 7 uses index 6 and gets 8 bytes.
     */
    public static final byte[] TIME_LENGTHS = new byte[]{3, 3, 4, 4, 5, 5, 5};
    public static final byte[] DATETIME2_LENGTHS = new byte[]{6, 6, 7, 7, 8, 8, 8};
    public static final byte[] DATETIMEOFFSET_LENGTHS = new byte[]{8, 8, 9, 9, 10, 10, 10};
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_THREE = 3;
    public static final int LEVEL_FOUR = 4;
    public static final int LEVEL_FIVE = 5;
    public static final int LEVEL_SIX = 6;
    public static final int LEVEL_SEVEN = 7;
    public static final int LEVEL_EIGHT = 8;
    public static final int LEVEL_NINE = 9;
    public static final int LEVEL_TEN = 10;
    public static final int LEVEL_ELEVEN = 11;
    public static final int LEVEL_TWELVE = 12;
    public static final int LEVEL_THIRTEEN = 13;
    public static final int LEVEL_FOURTEEN = 14;
    public static final int LEVEL_FIFTEEN = 15;
    /**
     * Request type codes dispatched by readExtendedProperty; each one decides which fields follow
     * the request type.
     */
    public static final int TM_GET_DTC_ADDRESS = 0;
    public static final int TM_PROPAGATE_XACT = 1;
    public static final int TM_BEGIN_XACT = 5;
    public static final int TM_PROMOTE_XACT = 6;
    public static final int TM_COMMIT_XACT = 7;
    public static final int TM_ROLLBACK_XACT = 8;
    public static final int TM_SAVE_XACT = 9;
    /**
     * Type byte that readColumnDefinition checks from TDS 7.3A on; -13 is 0xF3.
     */
    public static final byte TYPE_TVP = -13;

    /**
     * Constructs the response message object with available input from the stream
     *
     * @param inData input data
     * @return message object, or null when the declared length exceeds the input
     * @throws DataTypeException
     */
    public static PacketMessage readPacket(byte[] inData) throws DataTypeException
    {
        // Reading starts at offset 0, so inData must begin with the packet header.
        TdsInputStream tdsInputStream = new TdsInputStream(inData);

        try
        {
            // Header fields are read in wire order: type and status as single bytes, length and
            // SPID as big-endian 16-bit values, then the packet id and the window byte.
            short type = (short) tdsInputStream.readUnsignedByte();
            short status = (short) tdsInputStream.readUnsignedByte();
            int dataLength = tdsInputStream.readBigEndianShort();
            int spid = tdsInputStream.readBigEndianShort();
            short id = (short) tdsInputStream.readUnsignedByte();
            byte window = (byte) tdsInputStream.readUnsignedByte();
            // dataLength counts the header, so a value above the buffer size means the buffer
            // holds less than one whole packet; that case yields null, while a malformed header
            // surfaces as a DataTypeException.
            if (dataLength > inData.length)
            {
                return null;
            }

            PacketHeader header = new PacketHeader();
            header.type = type;
            header.status = status;
            header.length = dataLength;
            header.spid = spid;
            header.packetId = id;
            header.window = window;
            PacketMessage message = new PacketMessage(header);

            // Payload length is dataLength minus the eight header bytes: a length of 20 reads 12
            // bytes from offset 8, and bytes of inData past dataLength are ignored; a length below
            // 8 gives a negative count and fails into the catch below.
            message.data = tdsInputStream.readBytes(dataLength - PACKET_HEADER_LENGTH);

            return message;
        }
        catch (Exception sqle)
        {
            // Every failure, including short reads in the header, is rethrown with code 1 and the
            // text from ExceptionText.describe.
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    /**
     * Constructs the status based on the inData (to be sent to server) and
     * return the total packet with header and data.
     *
     * @param type
     * @param statusByte
     * @param spid
     * @param packetId
     * @param in
     * @param length
     * @return packetized data
     */
    public static byte[] wrapPacket(short type, short statusByte, short spid, short packetId, byte[] in, int length)
    {
        // Java's remainder keeps the sign, so 300 becomes 44 and a negative id stays negative; the
        // 0xFF mask at packet[6] then keeps only the low byte either way.
        short appendedId = (short) (packetId % 256);

        // The length stored in the header includes the header: a 100-byte body gives 108, written
        // as 0x00 and 0x6C; only the low 16 bits fit, so a total above 65535 wraps.
        int packetDataLength = PACKET_HEADER_LENGTH + length;
        byte[] packet = new byte[packetDataLength];

        packet[0] = (byte) (0xFF & type);
        packet[1] = (byte) (0xFF & statusByte);
        packet[2] = (byte) (0xFF & (packetDataLength >>> 8)); // Length: MSB
        packet[3] = (byte) (0xFF & packetDataLength); // Length: LSB
        // Shifting a short first widens it to int with sign extension, and the 0xFF mask keeps
        // just the high byte of the 16-bit SPID, so -1 still gives 0xFF, 0xFF.
        packet[4] = (byte) (0xFF & (spid >>> 8)); // SPID: MSB
        packet[5] = (byte) (0xFF & spid); // SPID: LSB
        packet[6] = (byte) (0xFF & appendedId);
        // The window byte is always sent as zero.
        packet[7] = (byte) 0x00;

        // Copies the first length bytes of in after the header; an in shorter than length makes
        // System.arraycopy throw IndexOutOfBoundsException, which is not caught here.
        System.arraycopy(in, 0, packet, PACKET_HEADER_LENGTH, length);

        return packet;
    }

    /**
     * Writes the pre-login options: version, encryption, instance name, thread id and MARS.
     *
     * @param toDB output stream
     * @param version version written in the version option
     * @param subBuild sub build written after the version
     * @param mars value of the MARS option
     */
    public static void writePreLogin(TdsOutputStream toDB, int version, short subBuild, boolean mars)
            throws DataTypeException
    {
        // Two parts are written: a table of five-byte option headers (token, 16-bit offset, 16-bit
        // length) closed by the terminator, then the option data in the same order, so every
        // offset is a running sum of the lengths before it.
        try
        {
            // Offset of the option data: five option headers of five bytes plus the terminator
            int fixedOffset = 5 * 5 + 1;

            // Option headers (token, offset, length)
            // Version
            toDB.writeByte(PRELOGIN_VERSION);
            // With five headers and the terminator the data starts at 26; the version option takes
            // 6 bytes (4 version plus 2 sub build), so encryption begins at 32 and the instance
            // name at 33.
            toDB.writeShort(fixedOffset);
            toDB.writeShort(6);
            fixedOffset += 6;

            // Encryption
            toDB.writeByte(PRELOGIN_ENCRYPTION);
            toDB.writeShort(fixedOffset);
            toDB.writeShort(1);
            // Encryption data is one byte, so the next offset moves by one.
            fixedOffset++;

            // Instance name
            byte[] emptyBytes = TdsOutputStream.encode("", Charsets.DEFAULT);
            // The instance name option counts the encoded name plus the zero terminator written
            // after it in the data section.
            int instanceLength = emptyBytes.length + 1;
            toDB.writeByte(PRELOGIN_INSTOPT);
            toDB.writeShort(fixedOffset);
            toDB.writeShort(instanceLength);
            fixedOffset += instanceLength;

            // Thread id (empty)
            toDB.writeByte(PRELOGIN_THREADID);
            toDB.writeShort(fixedOffset);
            // Thread id is announced with length zero, so no data is written for it and MARS
            // shares its offset; readPreLogin reads a thread id only when the length is at least
            // four.
            toDB.writeShort(0);
            fixedOffset += 0;

            // MARS
            toDB.writeByte(PRELOGIN_MARS);
            toDB.writeShort(fixedOffset);
            // MARS is the last option, so the running offset is not moved again.
            toDB.writeShort(1);

            // Terminator
            toDB.writeByte(PRELOGIN_TERMINATOR);

            // Option data follows
            // Version
            toDB.writeIntBigEndian(version);

            // Sub build
            toDB.writeShort(subBuild);

            // Encryption: not supported (ENCRYPT_NOT_SUP), this server has no TLS
            toDB.writeByte(ENCRYPT_NOT_SUP);

            // Instance name with its terminator
            toDB.writeBytes(emptyBytes);
            // This terminator is the extra byte counted in instanceLength; dropping it would shift
            // the MARS byte away from its announced offset.
            toDB.writeByte(0);

            // MARS
            toDB.writeByte(mars ? 1 : 0);
        }
        catch (Exception sqle)
        {
            // Any failure from the stream is rethrown with code 0.
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Writes the INFO token
     *
     * @param toDB
     * @param tdsVersion
     * @param infoNum
     * @param infoState
     * @param infoClass
     * @param infoText
     * @param serverName
     * @param taskName
     * @param lineNumber
     * @throws DataTypeException
     */
    public static void writeInfoToken(TdsOutputStream toDB, long tdsVersion, int infoNum, byte infoState, byte infoClass, String infoText, String serverName, String taskName, int lineNumber) throws DataTypeException
    {
        // The body is built in a separate stream first so its byte count is known before the token
        // byte and the 16-bit length are written.
        try
        {
            TdsOutputStream inData = new TdsOutputStream();

            // Info Number
            inData.writeInt(infoNum);

            // Information State
            inData.writeByte(infoState);

            // Information Classification
            inData.writeByte(infoClass);

            // Message
            TdsValueWriter.writeUsVarChar(inData, infoText);

            // Server Name
            TdsValueWriter.writeBVarChar(inData, serverName);

            // Task Name
            TdsValueWriter.writeBVarChar(inData, taskName);

            // Line Number in Task
            if (tdsVersion >= TDS_VERSION_72)
            {
                // From TDS 7.2 the line number takes four bytes, before that an unsigned 16-bit
                // value.
                inData.writeInt(lineNumber);
            }
            else
            {
                inData.writeUnsignedShort(lineNumber);
            }

            // The token length is a 16-bit field, so the body must stay within 65535 bytes.
            byte[] b = inData.toByteArray();

            // Token - INFO
            toDB.writeByte(TOKEN_INFO);

            // Specify the length of the data portion
            toDB.writeUnsignedShort(b.length);

            // Data for the INFO
            toDB.writeBytes(b);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Writes the ERROR token
     *
     * @param toDB
     * @param tdsVersion
     * @param infoNum
     * @param infoState
     * @param infoClass
     * @param infoText
     * @param serverName
     * @param taskName
     * @param lineNumber
     * @throws DataTypeException
     */
    public static void writeErrorToken(TdsOutputStream toDB, long tdsVersion, int infoNum, byte infoState, byte infoClass, String infoText, String serverName, String taskName, int lineNumber) throws DataTypeException
    {
        // Same layout as writeInfoToken; only the token byte differs, so readers tell errors from
        // messages by the token alone.
        try
        {
            TdsOutputStream inData = new TdsOutputStream();

            //Error Number
            inData.writeInt(infoNum);

            // Information State
            inData.writeByte(infoState);

            // Information Classification
            inData.writeByte(infoClass);

            // Message
            TdsValueWriter.writeUsVarChar(inData, infoText);

            // Server Name
            TdsValueWriter.writeBVarChar(inData, serverName);

            // Task Name
            TdsValueWriter.writeBVarChar(inData, taskName);

            // Line Number in Task
            if (tdsVersion >= TDS_VERSION_72)
            {
                // Line number width follows the version exactly as in writeInfoToken: four bytes
                // from TDS 7.2, two before.
                inData.writeInt(lineNumber);
            }
            else
            {
                inData.writeUnsignedShort(lineNumber);
            }

            byte[] b = inData.toByteArray();

            // Token - ERROR
            toDB.writeByte(TOKEN_ERROR);

            // Specify the length of the data portion
            toDB.writeUnsignedShort(b.length);

            // Data for the ERROR
            toDB.writeBytes(b);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Writes the ENVCHANGE
     *
     * @param toDB
     * @param type
     * @param newValue
     * @param oldValue
     * @throws DataTypeException
     */
    public static void writeEnvChange(TdsOutputStream toDB, byte type, String newValue, String oldValue) throws DataTypeException
    {
        // The body is the type byte followed by the new and then the old value, each written by
        // writeBVarChar; it is buffered so the 16-bit length can precede it.
        try
        {
            // Initializes a temporary output stream to write the data.
            TdsOutputStream inData = new TdsOutputStream();

            // Enviroment type
            inData.writeByte(type);

            // New value
            TdsValueWriter.writeBVarChar(inData, newValue);

            // Old value
            TdsValueWriter.writeBVarChar(inData, oldValue);

            // Byte Array
            byte[] data = inData.toByteArray();

            // Token (0xE3)
            toDB.writeByte(TOKEN_ENVCHANGE);

            // Specify the length of the data portion
            toDB.writeUnsignedShort(data.length);

            // Data for the ENVCHANGE
            toDB.writeBytes(data);
        }
        catch (Exception sqle)
        {
            // Failures in the buffer or in toDB are rethrown with code 0.
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Writes an environment change sent from the server, with byte array values.
     *
     * @param toDB     - The <code>TdsOutputStream</code> object, which contains the entire data
     *                 test to be sent through.
     * @param type
     * @param newValue
     * @param oldValue
     * @throws DataTypeException
     */
    public static void writeEnvChangeBytes(TdsOutputStream toDB, byte type, byte[] newValue, byte[] oldValue) throws DataTypeException
    {
        // Same framing as writeEnvChange, but both values are raw bytes written by writeBVarByte.
        try
        {
            // Initializes a temporary output stream to write the data.
            TdsOutputStream inData = new TdsOutputStream();

            // Enviroment type
            inData.writeByte(type);

            // New value
            TdsValueWriter.writeBVarByte(inData, newValue);

            // Old value
            TdsValueWriter.writeBVarByte(inData, oldValue);

            // Byte Array
            byte[] data = inData.toByteArray();

            // Token (0xE3)
            toDB.writeByte(TOKEN_ENVCHANGE);

            // Specify the length of the data portion
            toDB.writeUnsignedShort(data.length);

            // Data for the ENVCHANGE
            toDB.writeBytes(data);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Login Acknowledgement Stream (LOGINACK)
     *
     * @param toDB
     * @param tdsVersion
     * @param interfaceType
     * @param progName
     * @param progVersion
     * @throws DataTypeException
     */
    public static void writeLoginAck(TdsOutputStream toDB, long tdsVersion, byte interfaceType, String progName, int progVersion) throws DataTypeException
    {
        // Body fields in order: interface byte, TDS version, program name and program version,
        // buffered so the token can carry its 16-bit length.
        try
        {
            // Initializes a temporary output stream to write the data.
            TdsOutputStream inData = new TdsOutputStream();

            // Interface
            inData.writeByte(interfaceType);

            // TDSVersion
            inData.writeInt((int) tdsVersion);

            // Program Name
            TdsValueWriter.writeBVarChar(inData, progName);

            // Program Version
            inData.writeIntBigEndian(progVersion);

            // Byte Array
            byte[] b = inData.toByteArray();

            // Token (0xAD)
            toDB.writeByte(TOKEN_LOGINACK);

            // Specify the length of the data portion
            toDB.writeUnsignedShort(b.length);

            // Data for entire LOGINACK
            toDB.writeBytes(b);
        }
        catch (Exception sqle)
        {
            // Failures are rethrown with code 0.
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Writes DONE Token
     *
     * @param toDB      - The <code>TdsOutputStream</code> object, which contains the entire data
     *                  test to be sent through.
     * @param tdsVersion
     * @param doneFlags
     * @param doneTran
     * @param doneCount
     * @throws DataTypeException
     */
    public static void writeDone(TdsOutputStream toDB, long tdsVersion, short doneFlags, short doneTran, long doneCount) throws DataTypeException
    {
        // The DONE token is written straight to toDB: token byte, 16-bit status, 16-bit
        // transaction value, then the row count.
        try
        {
            //Token (0xFD)
            toDB.writeByte(TOKEN_DONE);

            //Done Status
            toDB.writeUnsignedShort(doneFlags);

            //Done Transaction
            toDB.writeUnsignedShort(doneTran);

            //Done Row Count, only valid when the count flag is set
            if ((doneFlags & DONE_COUNT) == 0)
            {
                // Without DONE_COUNT in doneFlags the count argument is dropped and zero is sent.
                doneCount = 0x00000000;
            }
            // From TDS 7.2 the count takes eight bytes; before that the int cast keeps the low 32
            // bits, so a count of 5000000000 would be sent as 705032704.
            if (tdsVersion >= TDS_VERSION_72)
            {
                toDB.writeLong(doneCount);
            }
            else
            {
                toDB.writeInt((int) doneCount);
            }
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Writes the collation
     *
     * @param toDB
     * @param tdsVersion
     * @param collation collation type
     */
    public static void writeCollation(TdsOutputStream toDB, long tdsVersion, CollationInfo collation)
            throws DataTypeException
    {
        // collation.toValue() packs the sort id in the lowest byte and a 32-bit part above it;
        // both are split out and written in the order readCollation reads them back.
        try
        {
            // Store the collation information in a long data type value.
            long collationValue = collation.toValue();

            // For a value of 0x1234567809 the sort id is 0x09.
            byte sortId = (byte) (collationValue & 0x00FF);

            collationValue >>>= 8;
            // After the eight-bit shift the same example leaves 0x12345678, which the int cast
            // keeps as the four bytes written first.
            int lcidFlagsVersion = (int) (collationValue & 0xFFFFFFFF);

            // Little-endian, as readCollation reads it
            toDB.writeInt(lcidFlagsVersion);
            // The sort id follows the four-byte part, giving five collation bytes in total.
            toDB.writeByte(sortId);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Function to write the precision and scale type information to
     * the TdsOutputStream
     *
     * @param toDB
     * @param tdsVersion
     * @param precision  capped at 38
     * @param scale      capped at the precision
     * @throws DataTypeException
     */

    public static void writePrecisionScale(TdsOutputStream toDB, long tdsVersion, byte precision, byte scale) throws DataTypeException
    {
        // Precision is capped at 38 and the scale then at the precision, so precision 40 with
        // scale 45 is written as 38 and 38.
        if (precision > 38)
            precision = 38;

        if (scale > precision) scale = precision;
        try
        {
            toDB.writeByte(precision);
            toDB.writeByte(scale);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * COLMETADATA (TYPE_INFO)
     *
     * @param toDB
     * @param tdsVersion
     * @param colMetadata
     * @throws DataTypeException
     */

    public static void writeTypeInfo(TdsOutputStream toDB, long tdsVersion, ColumnMetaData colMetadata) throws DataTypeException
    {
        // The metadata fields are narrowed by casts: maxLength keeps its low 16 bits as a short,
        // and precision and scale keep their low 8 bits.
        writeTypeInfoBody(toDB, tdsVersion, colMetadata.type, (short) colMetadata.maxLength, (byte) colMetadata.precision, (byte) colMetadata.scale, colMetadata.collation);
    }

    public static void writeTypeInfoBody(TdsOutputStream toDB, long tdsVersion, byte colType, short maxLen, byte precision, byte scale, CollationInfo collationValue) throws DataTypeException
    {
        // Writes only the TYPE_INFO part: the type byte, then whatever that type carries, which is
        // nothing, a one-byte length, a scale, precision and scale, a 16-bit or 32-bit length, or
        // a length plus collation; readTypeInfo reads the same layouts back.
        try
        {
            // Fixed-length types need only their indicator, because their size follows from the
            // type itself.
            switch (colType)
            {

                //-------------------------------------------------------------------------------------
                //Fixed length data types
                //-------------------------------------------------------------------------------------

                case TYPE_NULL:
                case TYPE_INT1:
                case TYPE_BIT:
                case TYPE_INT2:
                case TYPE_INT4:
                case TYPE_INT8:
                case TYPE_FLOAT4:
                case TYPE_FLOAT8:
                case TYPE_DATETIME4:
                case TYPE_DATETIME:
                case TYPE_MONEY4:
                case TYPE_MONEY:
                    //-----------------------------------------------------------------
                    // Fixed Length data types
                    // Type Indicator (FIXEDDATALENTYPE)
                    //-----------------------------------------------------------------

                    //Type Indicator
                    toDB.writeByte(colType);

                    break;

                // The unsupported-type exceptions thrown in this switch are caught at the end of
                // the method and rethrown with code 0 and the described text.
                case TYPE_NUMERIC:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("NUMERICTYPE"));
                case TYPE_DECIMAL:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("DECIMALTYPE"));

                    //-----------------------------------------------------------------------------
                    // BYTELENTYPE data types
                    // Type Indicator (BYTELENTYPE)
                    // MaxLength of the data type (BYTE)
                    //-----------------------------------------------------------------------------
                case TYPE_GUID:
                // GUID and INTN carry a one-byte maximum length after the indicator; maxLen is a
                // short, so only its low byte is meaningful here.
                case TYPE_INTN:

                    // Type Indicator
                    toDB.writeByte(colType);

                    //MaxLength of the data type
                    toDB.writeByte(maxLen);

                    break;
                // DATE carries no length or scale; readTypeInfo also reads nothing more for it.
                case TYPE_DATENTYPE:

                    // Type Indicator
                    toDB.writeByte(colType);

                    break;
                case TYPE_TIMENTYPE:
                // TIME and DATETIME2 send only the scale; readTypeInfo derives the length from it
                // with lookupLengthByScale.
                case TYPE_DATETIME2N:

                    // Type Indicator
                    toDB.writeByte(colType);

                    //Scale of the data type
                    toDB.writeByte(scale);
                    break;
                case TYPE_DATETIMEOFFSETN:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("DATETIMEOFFSETNTYPE"));
                case TYPE_DECIMALN:
                // DECIMALN and NUMERICN send indicator, one-byte length, then precision and scale
                // through writePrecisionScale, which caps them.
                case TYPE_NUMERICN:

                    // Type Indicator
                    toDB.writeByte(colType);

                    //MaxLength of the data type
                    toDB.writeByte(maxLen);

                    writePrecisionScale(toDB, tdsVersion, precision, scale);
                    break;

                case TYPE_BITN:
                case TYPE_FLOATN:
                case TYPE_MONEYN:
                // These nullable fixed types all carry one length byte after the indicator.
                case TYPE_DATETIMEN:
                    //----------------------------------------------------------------------------
                    // Variable Length data types (BYTELENTYPE)
                    // Type Indicator (BYTELENTYPE)
                    // MaxLength of the data type (BYTE)
                    //----------------------------------------------------------------------------

                    // Type Indicator
                    toDB.writeByte(colType);

                    //MaxLength of the data type
                    toDB.writeByte(maxLen);

                    break;
                case TYPE_VARBINARY:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("VARBINARYTYPE"));
                case TYPE_BINARY:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("BINARYTYPE"));
                case TYPE_VARCHAR:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("VARCHARTYPE"));
                case TYPE_CHAR:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("CHARTYPE"));

                //----------------------------------------------------------------------------------------
                //  Variable Length data types (USHORTLENTYPE)
                //----------------------------------------------------------------------------------------
                case TYPE_BIGVARBINARY:
                // BIGVARBINARY and BIGBINARY carry a 16-bit maximum length and no collation.
                case TYPE_BIGBINARY:

                    // Type Indicator
                    toDB.writeByte(colType);

                    //MaxLength of the data type
                    toDB.writeUnsignedShort(maxLen);

                    break;
                case TYPE_BIGVARCHAR:
                // BIGVARCHAR and BIGCHAR add the five collation bytes after their 16-bit length.
                case TYPE_BIGCHAR:

                    // Type Indicator
                    toDB.writeByte(colType);

                    //MaxLength of the data type
                    toDB.writeUnsignedShort(maxLen);

                    // Collation of the data type
                    writeCollation(toDB, tdsVersion, collationValue);
                    break;

                //----------------------------------------------------------------------------
                //  Variable Length unicode data types
                //----------------------------------------------------------------------------
                case TYPE_NVARCHAR:
                // NVARCHAR and NCHAR use the same layout as the big character types: indicator,
                // 16-bit length, collation.
                case TYPE_NCHAR:

                    // Type Indicator
                    toDB.writeByte(colType);

                    //MaxLength of the data type
                    toDB.writeUnsignedShort(maxLen);

                    // Collation of the data type
                    writeCollation(toDB, tdsVersion, collationValue);
                    break;
                //----------------------------------------------------------------------------
                //  Variable Length data types (TEXT and IMAGE)
                //----------------------------------------------------------------------------
                case TYPE_TEXT:

                    // Type Indicator
                    toDB.writeByte(colType);

                    //MaxLength of the data type
                    toDB.writeInt(Integer.MAX_VALUE);

                    // Collation of the data type
                    writeCollation(toDB, tdsVersion, collationValue);
                    break;
                // NTEXT writes 2147483646, one below Integer.MAX_VALUE used for TEXT;
                // readValueWithNullCheck compares against exactly these two values to decide
                // whether a text pointer and timestamp come before a value.
                case TYPE_NTEXT:

                    // Type Indicator
                    toDB.writeByte(colType);

                    //MaxLength of the data type
                    toDB.writeInt(2147483646);

                    // Collation of the data type
                    writeCollation(toDB, tdsVersion, collationValue);
                    break;
                case TYPE_IMAGE:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("IMAGETYPE"));

                    //------------------------------------------------------------------------------
                    // SQLVARIANT data type
                    //------------------------------------------------------------------------------
                case TYPE_SQLVARIANT:
                    //Type Indicator
                    toDB.writeByte(colType);

                    //max length of the type
                    toDB.writeInt(8009);

                    // SQLVARIANT carries a four-byte maximum length fixed at 8009 and no
                    // collation; readTypeInfo reads it back with readUnsignedInt.
                    break;

                case TYPE_UDT:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("UDTTYPE"));

                case TYPE_XML:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("XMLTYPE"));

                // Any type byte without a case here is rejected, so callers must pass one of the
                // TYPE_ constants handled above.
                default:
                    throw new DataTypeException(0, ErrorMessages.unknownType(colType));
            }
        }
        catch (Exception sqle)
        {
            // Catches both stream failures and the DataTypeExceptions thrown in the switch and
            // rethrows them all with code 0.
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * COLMETADATA (COLUMNDATA)
     *
     * @param toDB
     * @param tdsVersion
     * @param tableNames
     * @param columnName
     * @param userDataType
     * @param colMetadata
     * @param flags
     * @throws DataTypeException
     */
    public static void writeRowColumn(TdsOutputStream toDB, long tdsVersion, String[] tableNames, String columnName, int userDataType, ColumnMetaData colMetadata, short flags) throws DataTypeException
    {
        // Unpacks the metadata with the same narrowing casts as writeTypeInfo and passes the table
        // names and flags through unchanged.
        writeColumnDescriptor(toDB, tdsVersion, tableNames, columnName, userDataType, colMetadata.type, (short) colMetadata.maxLength, (byte) colMetadata.precision, (byte) colMetadata.scale, flags, colMetadata.collation);
    }

    /**
     * COLSPEC (Used by COLMETADATA)
     *
     * @param toDB
     * @param tdsVersion
     * @param tableNames
     * @param columnName
     * @param userDataType
     * @param colType
     * @param maxLen
     * @param precision
     * @param scale
     * @param flags
     * @param collationValue
     * @throws DataTypeException
     */
    public static void writeColumnDescriptor(TdsOutputStream toDB, long tdsVersion, String[] tableNames, String columnName, int userDataType, byte colType, short maxLen, byte precision, byte scale, short flags, CollationInfo collationValue) throws DataTypeException
    {
        // Writes one column entry in this order: user type, flags, TYPE_INFO, table names for
        // TEXT, IMAGE and NTEXT, and the column name; readers depend on this order.
        try
        {

            //-----------------------------------------------------------------------------------------
            // TYPE_INFO (USERTYPE)
            // 4 bytes (TDS 7.2 and above)
            // 2 bytes (below TDS 7.2)
            //-----------------------------------------------------------------------------------------
            if (tdsVersion >= TDS_VERSION_72)
                toDB.writeInt(userDataType);
            else
                toDB.writeUnsignedShort(userDataType);

            //-----------------------------------------------------------------------------------------
            // TYPE_INFO (Flags)
            // 2 bytes
            //-----------------------------------------------------------------------------------------
            toDB.writeUnsignedShort(flags);

            // TYPE_INFO comes from the same writer used for RETURNVALUE, so both tokens describe a
            // type identically.
            writeTypeInfoBody(toDB, tdsVersion, colType, maxLen, precision, scale, collationValue);

            // Only the large text and image types carry a table name list after their TYPE_INFO.
            switch (colType)
            {
                case TYPE_TEXT:
                case TYPE_IMAGE:
                case TYPE_NTEXT:
                    // A null array writes a count of zero with no names; the count is one byte, so
                    // more than 255 names would wrap.
                    int count = (tableNames == null) ? 0 : tableNames.length;
                    toDB.writeByte(count);

                    for (int i = 0; i < count; i++)
                    {
                        TdsValueWriter.writeUsVarChar(toDB, tableNames[i]);
                    }
                    break;
                default:
                    break;
            }
            // The column name always comes last, as a byte-length-prefixed string.
            TdsValueWriter.writeBVarChar(toDB, columnName);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Stream Description: TABNAME (TABNAME)
     *
     * @param toDB
     * @param tdsVersion
     * @param tableNames table names
     */
    public static void writeTableName(TdsOutputStream toDB, long tdsVersion, String[] tableNames)
            throws DataTypeException
    {
        // Writes the token byte, then after the version check the buffered name list preceded by
        // its 16-bit byte length.
        try
        {
            // Token - TABNAME
            toDB.writeByte(TOKEN_TABNAME);

            // TABNAME is not supported below TDS 7.1
            if (tdsVersion < TDS_VERSION_71)
            {
                throw new DataTypeException(0, ErrorMessages.unsupportedBelowVersion("write TABNAME", "<7.1"));
            }

            // TABNAME TableName collection
            TdsOutputStream inData = new TdsOutputStream();
            // The number of names is written as one byte ahead of the names; a null array fails
            // here and is rethrown with code 0.
            inData.writeByte(tableNames.length);
            for (int i = 0; i < tableNames.length; i++)
            {
                TdsValueWriter.writeUsVarChar(inData, tableNames[i]);
            }

            // The list is buffered so its total length can be written before it.
            byte[] b = inData.toByteArray();
            toDB.writeUnsignedShort(b.length);
            toDB.writeBytes(b);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Stream Description: COLINFO (COLINFO)
     *
     * @param toDB - The <code>TdsOutputStream</code> object, which contains the entire data
     *             test to be sent through.
     */
    public static void writeColInfo(TdsOutputStream toDB, byte[] columnStatus) throws DataTypeException
    {
        // Each column becomes a three-byte entry of column number, table number and status; the
        // entries are buffered so their total length leads the token body.
        try
        {
            // Token - COLINFO
            toDB.writeByte(TOKEN_COLINFO);

            // COLINFO
            TdsOutputStream inData = new TdsOutputStream();

            // Column numbers start at 1 and the table number is always 1; statuses {0x10, 0x00}
            // give 01 01 10 02 01 00 with length 6.
            for (int i = 0; i < columnStatus.length; i++)
            {
                writeByteTriple(inData, (byte) (i + 1), (byte) 1, columnStatus[i]);
            }
            byte[] b = inData.toByteArray();

            toDB.writeUnsignedShort(b.length);
            toDB.writeBytes(b);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Write the three byte value in single buffer
     *
     * @param toDB
     * @param colNum
     * @param tableNum
     * @param status
     */
    public static void writeByteTriple(TdsOutputStream toDB, byte colNum, byte tableNum, byte status)
            throws DataTypeException
    {
        // Writes the three bytes in the order column number, table number, status, which is the
        // entry layout writeColInfo relies on.
        try
        {
            toDB.writeByte(colNum);
            toDB.writeByte(tableNum);
            toDB.writeByte(status);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * DONEINPROC
     *
     * @param toDB
     * @param tdsVersion
     * @param doneFlags
     * @param doneTran
     * @param doneCount
     * @throws DataTypeException
     */
    public static void writeDoneInProc(TdsOutputStream toDB, long tdsVersion, short doneFlags, short doneTran, long doneCount) throws DataTypeException
    {
        // Same layout as writeDone but with the DONEINPROC token, and the count is written as
        // given whatever doneFlags holds.
        try
        {
            toDB.writeByte(TOKEN_DONEINPROC);
            toDB.writeUnsignedShort(doneFlags);
            toDB.writeUnsignedShort(doneTran);
            // Eight-byte count from TDS 7.2, otherwise the low 32 bits.
            if (tdsVersion >= TDS_VERSION_72)
                toDB.writeLong(doneCount);
            else
                toDB.writeInt((int) doneCount);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * RETURNSTATUS
     *
     * @param toDB
     * @param status
     * @throws DataTypeException
     */
    public static void writeReturnStatus(TdsOutputStream toDB, int status)
            throws DataTypeException
    {
        // A RETURNSTATUS token is the token byte followed by the four-byte status, with no length
        // field.
        try
        {
            //Byte Token
            toDB.writeByte(TOKEN_RETURNSTATUS);

            //Status Value
            toDB.writeInt(status);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * RETURNVALUE
     *
     * @param toDB
     * @param tdsVersion
     * @param ordinal
     * @param paramName
     * @param status
     * @param usertype
     * @param flags
     * @param colMetadata
     * @param inData
     * @throws DataTypeException
     */
    public static void writeReturnValue(TdsOutputStream toDB, long tdsVersion, short ordinal, String paramName, byte status, int usertype, short flags, ColumnMetaData colMetadata, Object inData) throws DataTypeException
    {
        // Field order is token, 16-bit ordinal, parameter name, status byte, user type, flags,
        // TYPE_INFO, then the value encoded by the same metadata.
        try
        {
            // Token - RETURNVALUE
            toDB.writeByte(TOKEN_RETURNVALUE);

            // Ordinal
            toDB.writeUnsignedShort(ordinal);

            // Param Name
            TdsValueWriter.writeBVarChar(toDB, paramName);

            // Status
            toDB.writeByte(status);

            // Usertype
            if (tdsVersion >= TDS_VERSION_72)
                toDB.writeInt(usertype);
            else
                toDB.writeUnsignedShort(usertype);

            // Flags
            toDB.writeShort(flags);

            // TypeInfo
            writeTypeInfo(toDB, tdsVersion, colMetadata);

            // Value
            writeValue(toDB, tdsVersion, colMetadata, inData);
        }
        catch (Exception sqle)
        {
            // Any failure, including an unsupported type in writeTypeInfo, is rethrown with code
            // 0.
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Writes the text pointer length followed by an empty (all zero) text pointer
     *
     * @param toDB
     * @throws DataTypeException
     */
    public static void writeTextPointer(TdsOutputStream toDB) throws DataTypeException

    {
        // A text pointer is a length byte of 16 followed by 16 zero bytes, which is the shape
        // skipLengthPrefixed consumes on the read side.
        try
        {
            // Text pointer length
            toDB.writeByte(16);

            toDB.writeBytes(new byte[16]);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Write the empty bytes: the eight-byte timestamp that follows a text pointer.
     *
     * @param toDB
     * @throws DataTypeException
     */
    public static void writeEmptyBytes(TdsOutputStream toDB) throws DataTypeException
    {
        try
        {
            // These eight zero bytes are the timestamp that skipEightBytes consumes when reading.
            toDB.writeBytes(new byte[8]);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Adds the text pointer and timestamp framing for TEXT, IMAGE and NTEXT values, then writes
     * the value itself for all types through writeValueByType.
     */
    public static void writeValueWithNullCheck(TdsOutputStream toDB, long tdsVersion, byte colType, CollationInfo collationValue, int maxLen, short precision, short scale, Object inData) throws DataTypeException
    {
        switch (colType)
        {
            case TYPE_TEXT:
            case TYPE_IMAGE:
            case TYPE_NTEXT:
                // A non-null large value gets the 16-byte pointer and 8-byte timestamp, then falls
                // through to the default branch and on to the value writer.
                if (inData != null)
                {
                    writeTextPointer(toDB);
                    writeEmptyBytes(toDB);
                }
                else
                {
                    // NULL is a zero text pointer length, with no timestamp and no value
                    toDB.writeByte(0);
                    // Returning here means a null is only the single zero byte, which
                    // readValueWithNullCheck reads back as null.
                    return;
                }
            default:
                break;
        }

        writeValueByType(toDB, tdsVersion, colType, collationValue, maxLen, precision, scale, inData);
    }

    /**
     * Writes the bare value for the metadata's type, without the text pointer framing that
     * writeValueWithNullCheck adds.
     */
    public static void writeValue(TdsOutputStream toDB, long tdsVersion, ColumnMetaData colMetadata, Object inData) throws DataTypeException
    {
        writeValueByType(toDB, tdsVersion, colMetadata.type, colMetadata.collation, (int) colMetadata.maxLength, colMetadata.precision, colMetadata.scale, inData);
    }

    /**
     * Dispatches on the type byte to the matching TdsValueWriter method, handing each only the
     * arguments its encoding uses.
     */
    public static void writeValueByType(TdsOutputStream toDB, long tdsVersion, byte colType, CollationInfo collationValue, int maxLen, short precision, short scale, Object inData) throws DataTypeException
    {
        try
        {
            // Only BIGVARBINARY, BIGVARCHAR and NVARCHAR receive tdsVersion, and only BIGVARCHAR,
            // BIGCHAR and TEXT receive the collation.
            switch (colType)
            {
                case TYPE_NULL:
                    TdsValueWriter.writeNull(toDB, inData);
                    break;

                case TYPE_INT1:
                    TdsValueWriter.writeInt1(toDB, inData);
                    break;

                case TYPE_BIT:
                    TdsValueWriter.writeBit(toDB, inData);
                    break;

                case TYPE_INT2:
                    TdsValueWriter.writeInt2(toDB, inData);
                    break;

                case TYPE_INT4:
                    TdsValueWriter.writeInt4(toDB, inData);
                    break;

                case TYPE_DATETIME4:
                    TdsValueWriter.writeDateTime4(toDB, inData);
                    break;

                case TYPE_FLOAT4:
                    TdsValueWriter.writeFloat4(toDB, inData);
                    break;

                case TYPE_MONEY:
                    TdsValueWriter.writeMoney(toDB, inData);
                    break;

                case TYPE_DATETIME:
                    TdsValueWriter.writeDateTime(toDB, inData);
                    break;

                case TYPE_FLOAT8:
                    TdsValueWriter.writeFloat8(toDB, inData);
                    break;

                case TYPE_MONEY4:
                    TdsValueWriter.writeMoney4(toDB, inData);
                    break;

                case TYPE_INT8:
                    TdsValueWriter.writeInt8(toDB, inData);
                    break;

                case TYPE_GUID:
                    TdsValueWriter.writeGuid(toDB, inData);
                    break;

                case TYPE_DATENTYPE:
                    TdsValueWriter.writeDateN(toDB, inData);
                    break;

                case TYPE_BITN:
                    TdsValueWriter.writeBitN(toDB, maxLen, inData);
                    break;

                case TYPE_INTN:
                    TdsValueWriter.writeIntN(toDB, maxLen, precision, scale, inData);
                    break;

                case TYPE_VARCHAR:
                    TdsValueWriter.writeVarChar(toDB, maxLen, precision, scale, inData);
                    break;

                case TYPE_BIGVARBINARY:
                    TdsValueWriter.writeBigVarBinary(toDB, tdsVersion, maxLen, precision, scale, inData);
                    break;

                case TYPE_BIGBINARY:
                    TdsValueWriter.writeBigBinary(toDB, maxLen, precision, scale, inData);
                    break;

                case TYPE_BIGVARCHAR:
                    TdsValueWriter.writeBigVarChar(toDB, tdsVersion, collationValue, maxLen, precision, scale, inData);
                    break;

                case TYPE_BIGCHAR:
                    TdsValueWriter.writeBigChar(toDB, collationValue, maxLen, precision, scale, inData);
                    break;

                case TYPE_NVARCHAR:
                    TdsValueWriter.writeNVarChar(toDB, tdsVersion, maxLen, precision, scale, inData);
                    break;

                case TYPE_NCHAR:
                    TdsValueWriter.writeNChar(toDB, maxLen, precision, scale, inData);
                    break;

                case TYPE_VARBINARY:
                    TdsValueWriter.writeVarBinary(toDB, maxLen, precision, scale, inData);
                    break;
                case TYPE_BINARY:
                    TdsValueWriter.writeBinary(toDB, maxLen, precision, scale, inData);
                    break;
                case TYPE_CHAR:
                    TdsValueWriter.writeChar(toDB, maxLen, precision, scale, inData);
                    break;
                case TYPE_DATETIMEN:
                    TdsValueWriter.writeDateTimeN(toDB, maxLen, precision, scale, inData);
                    break;
                case TYPE_MONEYN:
                    TdsValueWriter.writeMoneyN(toDB, maxLen, precision, scale, inData);
                    break;
                case TYPE_FLOATN:
                    TdsValueWriter.writeFloatN(toDB, maxLen, precision, scale, inData);
                    break;
                case TYPE_TEXT:
                    TdsValueWriter.writeText(toDB, collationValue, maxLen, precision, scale, inData);
                    break;
                case TYPE_NTEXT:
                    TdsValueWriter.writeNText(toDB, maxLen, precision, scale, inData);
                    break;
                case TYPE_IMAGE:
                    TdsValueWriter.writeImage(toDB, maxLen, precision, scale, inData);
                    break;
                case TYPE_DECIMALN:
                case TYPE_NUMERICN:
                    TdsValueWriter.writeDecimalN(toDB, maxLen, precision, scale, inData);
                    break;
                case TYPE_DECIMAL:
                case TYPE_NUMERIC:
                    TdsValueWriter.writeDecimal(toDB, maxLen, precision, scale, inData);
                    break;
                case TYPE_DATETIME2N:
                    // DATETIME2N and TIMEN values take the scale but not the precision, matching
                    // their TYPE_INFO, which sends only a scale.
                    TdsValueWriter.writeDateTime2N(toDB, maxLen, scale, inData);
                    break;
                case TYPE_DATETIMEOFFSETN:
                    TdsValueWriter.writeDateTimeOffsetN(toDB, maxLen, precision, scale, inData);
                    break;

                case TYPE_TIMENTYPE:
                    TdsValueWriter.writeTimeN(toDB, maxLen, scale, inData);
                    break;

                case TYPE_XML:
                    TdsValueWriter.writeXml(toDB, maxLen, precision, scale, inData);
                    break;
                case TYPE_UDT:
                    TdsValueWriter.writeUdt(toDB, maxLen, precision, scale, inData);
                    break;
                case TYPE_SQLVARIANT:
                    TdsValueWriter.writeSqlVariant(toDB, maxLen, precision, scale, inData);
                    break;
                // An unmatched type writes nothing and raises no error, unlike writeTypeInfoBody.
                default:
                    break;
            }
        }
        catch (Exception sqle)
        {
            // Failures from the value writers are rethrown with code 0.
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * DONEPROC
     *
     * @param toDB      - The <code>TdsOutputStream</code> object, which contains the entire data
     *                  test to be sent through.
     * @param tdsVersion
     * @param doneFlags
     * @param doneTran
     * @param doneCount
     * @throws DataTypeException
     */
    public static void writeDoneProc(TdsOutputStream toDB, long tdsVersion, short doneFlags, short doneTran, long doneCount) throws DataTypeException
    {
        // Same layout as writeDoneInProc with the DONEPROC token; the count is sent as given.
        try
        {
            toDB.writeByte(TOKEN_DONEPROC);
            toDB.writeUnsignedShort(doneFlags);
            toDB.writeUnsignedShort(doneTran);
            if (tdsVersion >= TDS_VERSION_72)
                toDB.writeLong(doneCount);
            else
                toDB.writeInt((int) doneCount);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Reads the pre-login options until the terminator.
     *
     * @param toDB - The <code>TdsInputStream</code> object to read from.
     * @return dataEnvChange - the options that were read.
     * @throws DataTypeException
     */
    public static EnvChangeInfo readPreLogin(TdsInputStream toDB) throws DataTypeException
    {
        // Walks the option header table until the terminator, jumping to each option's data and
        // back, and collects the values into one EnvChangeInfo.
        EnvChangeInfo dataEnvChange;
        try
        {
            dataEnvChange = new EnvChangeInfo();

            byte optionToken;
            int offset;
            int nLength;

            // Each pass reads one token; only the terminator ends the loop.
            while (true)
            {
                optionToken = (byte) toDB.readUnsignedByte();

                if (optionToken == PRELOGIN_TERMINATOR)
                {
                    break;
                }

                // Offset and length of the option data
                offset = toDB.readBigEndianShort();
                nLength = toDB.readBigEndianShort();
                try
                {
                    // Marking before the seek and resetting in the finally block returns the
                    // stream to the next header whether the option was read or an exception was
                    // thrown.
                    toDB.mark();

                    toDB.seek(offset);

                    // An option whose offset lies at or past the end of the stream is skipped
                    // without reading.
                    if (toDB.hasRemaining())
                    {
                        switch (optionToken)
                        {
                            case PRELOGIN_VERSION:
                                // Big-endian, as writePreLogin writes it
                                dataEnvChange.version = Integer.reverseBytes(toDB.readInt());
                                dataEnvChange.subBuild = (short) toDB.readBigEndianShort();
                                break;

                            case PRELOGIN_ENCRYPTION:
                                dataEnvChange.encryption = (byte) toDB.readUnsignedByte();
                                break;

                            case PRELOGIN_INSTOPT:
                                // The last byte of the option is the terminator, so nLength - 1
                                // bytes are decoded; a length of zero gives -1 and fails.
                                dataEnvChange.instanceName = TdsInputStream.decode(toDB.readBytes(nLength - 1), 0, nLength - 1, Charsets.DEFAULT);
                                break;

                            case PRELOGIN_THREADID:
                                // May be empty, as writePreLogin sends it
                                if (nLength >= 4)
                                    dataEnvChange.threadId = toDB.readInt();
                                break;

                            case PRELOGIN_MARS:
                                dataEnvChange.mars = (byte) toDB.readUnsignedByte();
                                break;

                            case PRELOGIN_TRACEID:
                                // TRACEID data is 16 connection id bytes followed by 20 activity
                                // id bytes, read into the arrays already held by EnvChangeInfo.
                                toDB.readFully(dataEnvChange.connectionId, 16);
                                toDB.readFully(dataEnvChange.activityId, 20);
                                break;

                            case PRELOGIN_FEDAUTHREQUIRED:
                                dataEnvChange.fedAuthRequired = (byte) toDB.readUnsignedByte();
                                break;

                            case PRELOGIN_NONCEOPT:
                                toDB.readFully(dataEnvChange.nonce, 32);
                                break;

                            default:
                                // An unknown option token stops the walk; the outer catch rethrows
                                // it with code 1.
                                throw new DataTypeException(1,
                                        ErrorMessages.unknownOption(optionToken));
                        }
                    }
                }
                finally
                {
                    toDB.reset();
                }
            }
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }

        // Options missing from the message leave their EnvChangeInfo fields as the constructor set
        // them.
        return dataEnvChange;
    }

    /**
     * Reads the login record.
     *
     * @param toDB - The <code>TdsInputStream</code> object to read from.
     * @return dataServInfo - the login record that was read.
     * @throws DataTypeException
     */
    public static ServerInfo readServerInfo(TdsInputStream toDB) throws DataTypeException
    {
        ServerInfo dataServInfo;
        try
        {
            // Reads the fixed part of the login record in wire order, then a series of offset and
            // length pairs that locate the variable strings.
            dataServInfo = new ServerInfo();

            // Four-byte fields come first: total length, TDS version, packet size, client program
            // version, process id and connection id.
            dataServInfo.length = toDB.readUnsignedInt();
            dataServInfo.tdsVersion = toDB.readInt();
            dataServInfo.packetSize = toDB.readUnsignedInt();
            dataServInfo.clientProgramVersion = toDB.readUnsignedInt();
            dataServInfo.clientProcessId = toDB.readUnsignedInt();
            dataServInfo.connectionId = toDB.readUnsignedInt();
            // Four single option and type flag bytes follow the four-byte fields.
            dataServInfo.optionFlags1 = (byte) toDB.readUnsignedByte();
            dataServInfo.optionFlags2 = (byte) toDB.readUnsignedByte();
            dataServInfo.typeFlags = (byte) toDB.readUnsignedByte();
            dataServInfo.optionFlags3 = (byte) toDB.readUnsignedByte();

            dataServInfo.clientTimeZone = toDB.readInt();
            toDB.readFully(dataServInfo.clientLcid, 4);
            // Java evaluates arguments left to right, so the first readUnsignedShort is the offset
            // and the second the length handed to readStringAt.
            dataServInfo.hostName = TdsValueReader.readStringAt(toDB, toDB.readUnsignedShort(), toDB.readUnsignedShort());
            dataServInfo.userName = TdsValueReader.readStringAt(toDB, toDB.readUnsignedShort(), toDB.readUnsignedShort());
            // The password pair goes through readPasswordAt instead of readStringAt.
            dataServInfo.password = TdsValueReader.readPasswordAt(toDB, toDB.readUnsignedShort(), toDB.readUnsignedShort());
            dataServInfo.appName = TdsValueReader.readStringAt(toDB, toDB.readUnsignedShort(), toDB.readUnsignedShort());
            dataServInfo.serverName = TdsValueReader.readStringAt(toDB, toDB.readUnsignedShort(), toDB.readUnsignedShort());
            // Unused offset and length
            toDB.readUnsignedShort();
            toDB.readUnsignedShort();
            dataServInfo.clientInterfaceName = TdsValueReader.readStringAt(toDB, toDB.readUnsignedShort(), toDB.readUnsignedShort());
            dataServInfo.language = TdsValueReader.readStringAt(toDB, toDB.readUnsignedShort(), toDB.readUnsignedShort());
            dataServInfo.database = TdsValueReader.readStringAt(toDB, toDB.readUnsignedShort(), toDB.readUnsignedShort());
            // Six client id bytes sit between the database pair and the SSPI pair.
            toDB.readFully(dataServInfo.clientId, 6);

            // The SSPI data is kept as raw bytes, not decoded to a string.
            dataServInfo.sspi = TdsValueReader.readBytesAt(toDB, toDB.readUnsignedShort(), toDB.readUnsignedShort());
            dataServInfo.attachDbFile = TdsValueReader.readStringAt(toDB, toDB.readUnsignedShort(), toDB.readUnsignedShort());
            // Only TDS 7.2 and later have these two fields (tdsVersion holds the bytes swapped)
            if (Integer.reverseBytes(dataServInfo.tdsVersion) >= TDS_VERSION_72)
            {
                dataServInfo.changePassword = TdsValueReader.readPasswordAt(toDB, toDB.readUnsignedShort(), toDB.readUnsignedShort());
                // The four-byte SSPI length follows the change-password pair.
                dataServInfo.sspiLength = toDB.readUnsignedInt();
            }
        }
        catch (Exception sqle)
        {
            // Any failure, including a short record, is rethrown with code 1.
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }

        return dataServInfo;
    }

    public static TokenHeader readHeaderRecord(TdsInputStream toDB) throws DataTypeException
    {
        try
        {
            // Reads the header block, skips past it and treats all remaining bytes as the SQL
            // text.
            TokenHeader dataHRecord = new TokenHeader();

            // readExtraDataBlock parses only the first header of the block.
            dataHRecord.headers = TdsProtocol.readExtraDataBlock(toDB);

            // Seeking to totalLength moves past the whole header block, including any further
            // headers, provided the block starts at position zero of the stream.
            toDB.seek((int) dataHRecord.headers.totalLength);

            // Everything after the headers is the statement text.
            dataHRecord.sqlText = toDB.readRemainingString();

            return dataHRecord;
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    public static TableInfo readTableDefinition(TdsInputStream toDB, long tdsVersion) throws DataTypeException
    {
        try
        {
            // Parses an RPC request: optional headers, the procedure as a numeric id or a name,
            // 16-bit option flags, then parameters until the stream is empty.
            TableInfo dataTDef = new TableInfo();

            // ALL_HEADERS come before the procedure from TDS 7.2 on
            if (tdsVersion >= TDS_VERSION_72)
            {
                // Below TDS 7.2 no header block is read and the procedure starts at the current
                // position.
                dataTDef.headers = readExtraDataBlock(toDB);
                toDB.seek((int) dataTDef.headers.totalLength);
            }

            // Two bytes are peeked; the mark lets the stream rewind when they are not the 0xFFFF
            // prefix.
            toDB.mark();
            byte[] i = toDB.readBytes(2);
            if (i[0] == PROC_ID_SWITCH[0] && i[1] == PROC_ID_SWITCH[1])
            {
                // After the 0xFFFF prefix a 16-bit procedure id follows.
                dataTDef.procId = (short) toDB.readUnsignedShort();
            }
            else
            {
                // Without the prefix the two bytes belong to the name's length, so the stream
                // rewinds before reading the US_VARCHAR name.
                toDB.reset();
                dataTDef.procName = TdsValueReader.readUsVarChar(toDB);
            }
            dataTDef.optionFlags = (short) toDB.readUnsignedShort();

            Vector colInfoList = new Vector();
            // Parameters have no count; each readColumnDefinition call consumes one, and the loop
            // stops only at the end of the stream.
            while (toDB.hasRemaining())
            {
                colInfoList.add(readColumnDefinition(toDB, tdsVersion));
            }

            // The array is sized first so toArray returns a ColumnInfo[] rather than Object[]; no
            // parameters gives an empty array.
            dataTDef.parameters = new ColumnInfo[colInfoList.size ()];
            dataTDef.parameters = (ColumnInfo[]) colInfoList.toArray(dataTDef.parameters);

            return dataTDef;
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    public static ColumnInfo readColumnDefinition(TdsInputStream toDB, long tdsVersion) throws DataTypeException
    {
        try
        {
            // Each parameter is a byte-length-prefixed name, a status byte, then TYPE_INFO and
            // value, unless the type is a table-valued parameter.
            ColumnInfo dataColInfo = new ColumnInfo();
            dataColInfo.name = TdsValueReader.readBVarChar(toDB);
            dataColInfo.statusFlags = (byte) toDB.readUnsignedByte();

            boolean isTvp = false;
            if (tdsVersion >= TDS_VERSION_73A)
            {
                //-----------------------------------------------------------------------------------------
                // Checks for a table-valued parameter (TVP) for TDS 7.3 and above
                //-----------------------------------------------------------------------------------------
                toDB.mark();
                // From TDS 7.3A one byte is peeked to test for the TVP type; the mark lets any
                // other type byte be read again as the start of TYPE_INFO.
                isTvp = (byte) toDB.readUnsignedByte() == TYPE_TVP;

                if (isTvp == false)
                    toDB.reset();
            }

            // For a TVP the type byte has been consumed and typeInfo and value are left
            // unassigned.
            if (isTvp == false)
            {
                dataColInfo.typeInfo = TdsProtocol.readTypeInfo(toDB, tdsVersion);
                // The value is read with the just-read type, collation, length, precision and
                // scale, so the text pointer framing is handled for TEXT and NTEXT.
                dataColInfo.value = TdsProtocol.readValueWithNullCheck(toDB, tdsVersion, dataColInfo.typeInfo.type,
                        dataColInfo.typeInfo.collation, (int) dataColInfo.typeInfo.maxLength, dataColInfo.typeInfo.precision, dataColInfo.typeInfo.scale);
            }

            return dataColInfo;
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    public static ColumnMetaData readTypeInfo(TdsInputStream toDB, long tdsVersion) throws DataTypeException
    {
        try
        {
            // Reads one TYPE_INFO: the type byte, then the extra fields the type carries, in the
            // layouts writeTypeInfoBody writes.
            ColumnMetaData dataTInfo = new ColumnMetaData();

            dataTInfo.type = (byte) toDB.readUnsignedByte();

            switch (dataTInfo.type)
            {

                //-------------------------------------------------------------------------------------
                //Fixed length data types
                //-------------------------------------------------------------------------------------

                case TYPE_NULL:

                case TYPE_INT1:
                case TYPE_BIT:

                case TYPE_INT2:

                case TYPE_INT4:

                case TYPE_INT8:

                case TYPE_FLOAT4:

                case TYPE_FLOAT8:

                case TYPE_DATETIME4:

                case TYPE_DATETIME:

                case TYPE_MONEY4:
                case TYPE_MONEY:
                    // Fixed-length types need nothing after the type byte; maxLength stays as the
                    // constructor set it.
                    break;

                case TYPE_NUMERIC:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("NUMERICTYPE"));
                case TYPE_DECIMAL:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("DECIMALTYPE"));

                //-----------------------------------------------------------------------------
                // BYTELENTYPE data types
                // Type Indicator (BYTELENTYPE)
                // MaxLength of the data type (BYTE)
                //-----------------------------------------------------------------------------
                case TYPE_GUID:
                case TYPE_INTN:
                    // One length byte follows for GUID and INTN.
                    dataTInfo.maxLength = toDB.readUnsignedByte();

                    break;
                case TYPE_DATENTYPE:
                    // DATE has no length in TYPE_INFO
                    break;
                case TYPE_TIMENTYPE:
                case TYPE_DATETIME2N:
                    dataTInfo.scale = (short) toDB.readUnsignedByte();
                    // Only the scale is on the wire, so the length is looked up: DATETIME2N with
                    // scale 3 uses index 2 and gets 7 bytes.
                    dataTInfo.maxLength = TdsProtocol.lookupLengthByScale(dataTInfo.type, (byte) dataTInfo.scale);
                    break;
                case TYPE_DATETIMEOFFSETN:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("DATETIMEOFFSETNTYPE"));
                case TYPE_DECIMALN:
                case TYPE_NUMERICN:
                    // DECIMALN and NUMERICN carry length, precision and scale, one byte each, in
                    // that order.
                    dataTInfo.maxLength = toDB.readUnsignedByte();
                    dataTInfo.precision = (short) toDB.readUnsignedByte();
                    dataTInfo.scale = (short) toDB.readUnsignedByte();
                    break;
                case TYPE_BITN:
                case TYPE_FLOATN:
                case TYPE_MONEYN:
                case TYPE_DATETIMEN:
                    //----------------------------------------------------------------------------
                    // Variable Length data types (BYTELENTYPE)
                    // Type Indicator (BYTELENTYPE)
                    // MaxLength of the data type (BYTE)
                    //----------------------------------------------------------------------------
                    dataTInfo.maxLength = toDB.readUnsignedByte();
                    break;
                case TYPE_VARBINARY:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("VARBINARYTYPE"));
                case TYPE_BINARY:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("BINARYTYPE"));
                case TYPE_VARCHAR:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("VARCHARTYPE"));
                case TYPE_CHAR:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("CHARTYPE"));

                //----------------------------------------------------------------------------------------
                //  Variable Length data types (USHORTLENTYPE)
                //----------------------------------------------------------------------------------------
                case TYPE_BIGVARBINARY:
                case TYPE_BIGBINARY:
                    // A 16-bit maximum length with no collation for the big binary types.
                    dataTInfo.maxLength = toDB.readUnsignedShort();
                    break;
                case TYPE_BIGVARCHAR:
                case TYPE_BIGCHAR:
                    dataTInfo.maxLength = toDB.readUnsignedShort();
                    // The big character types add five collation bytes after the 16-bit length.
                    dataTInfo.collation = TdsProtocol.readCollation(toDB, tdsVersion);
                    break;

                    //----------------------------------------------------------------------------
                    //  Variable Length unicode data types
                    //----------------------------------------------------------------------------
                case TYPE_NVARCHAR:
                case TYPE_NCHAR:
                    dataTInfo.maxLength = toDB.readUnsignedShort();
                    dataTInfo.collation = TdsProtocol.readCollation(toDB, tdsVersion);
                    break;

                //----------------------------------------------------------------------------
                //  Variable Length data types (TEXT and IMAGE)
                //----------------------------------------------------------------------------
                case TYPE_TEXT:
                    // TEXT and NTEXT have a four-byte length; that value is what
                    // readValueWithNullCheck compares with the maximums to decide on pointer
                    // framing.
                    dataTInfo.maxLength = toDB.readUnsignedInt();
                    dataTInfo.collation = TdsProtocol.readCollation(toDB, tdsVersion);
                    break;
                case TYPE_NTEXT:
                    dataTInfo.maxLength = toDB.readUnsignedInt();
                    dataTInfo.collation = TdsProtocol.readCollation(toDB, tdsVersion);
                    break;
                case TYPE_IMAGE:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("IMAGETYPE"));

                    //------------------------------------------------------------------------------
                    // SQLVARIANT data type
                    //------------------------------------------------------------------------------
                case TYPE_SQLVARIANT:
                    // SQLVARIANT carries only a four-byte length.
                    dataTInfo.maxLength = toDB.readUnsignedInt();
                    break;
                case TYPE_UDT:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("UDTTYPE"));
                case TYPE_XML:
                    throw new DataTypeException(0, ErrorMessages.unsupportedType("XMLTYPE"));

                // Unknown type bytes are rejected here, so a parameter list with a type not
                // covered above cannot be parsed further.
                default:
                    throw new DataTypeException(0, ErrorMessages.unknownType(dataTInfo.type));
            }

            return dataTInfo;
        }
        catch (Exception sqle)
        {
            // All failures, including the code-0 unsupported-type exceptions thrown above, reach
            // callers with code 1.
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    public static Object readValue(TdsInputStream toDB, long tdsVersion, ColumnMetaData colMetadata) throws DataTypeException
    {
        // Reads a bare value for the metadata's type, with no text pointer handling.
        return readValueByType(toDB, tdsVersion, colMetadata.type, colMetadata.collation, (int) colMetadata.maxLength, colMetadata.precision, colMetadata.scale);
    }

    /**
     * Dispatches on the type byte to the matching TdsValueReader method; only BIGVARBINARY
     * receives tdsVersion and maxLen, and DECIMALN, DATETIME2N and TIMEN get their precision or
     * scale.
     */
    public static Object readValueByType(TdsInputStream toDB, long tdsVersion, byte colType, CollationInfo collation, int maxLen, short precision, short scale) throws DataTypeException
    {
        try
        {
            Object data = null;

            switch (colType)
            {

                //-------------------------------------------------------------------------------------
                //Fixed length data types
                //-------------------------------------------------------------------------------------

                case TYPE_NULL:
                    // Parsing TYPE_NULL Data
                    data = TdsValueReader.readNull(toDB);
                    break;

                case TYPE_INT1:
                    // Parsing TYPE_INT1 Data
                    data = TdsValueReader.readInt1(toDB);
                    break;

                case TYPE_BIT:
                    // Parsing TYPE_BIT Data
                    data = TdsValueReader.readBit(toDB);
                    break;

                case TYPE_INT2:
                    // Parsing TYPE_INT2 Data
                    data = TdsValueReader.readInt2(toDB);
                    break;

                case TYPE_INT4:
                    // Parsing TYPE_INT4 Data
                    data = TdsValueReader.readInt4(toDB);
                    break;

                case TYPE_DATETIME4:
                    // Parsing TYPE_DATETIME4 Data
                    data = TdsValueReader.readDateTime4(toDB);
                    break;

                case TYPE_FLOAT4:
                    // Parsing TYPE_FLOAT4 Data
                    data = TdsValueReader.readFloat4(toDB);
                    break;

                case TYPE_MONEY:
                    // Parsing TYPE_MONEY Data
                    data = TdsValueReader.readMoney(toDB);
                    break;

                case TYPE_DATETIME:
                    // Parsing TYPE_DATETIME Data
                    data = TdsValueReader.readDateTime(toDB);
                    break;

                case TYPE_FLOAT8:
                    // Parsing TYPE_FLOAT8 Data
                    data = TdsValueReader.readFloat8(toDB);
                    break;

                case TYPE_MONEY4:
                    // Parsing MONEY4TYPE Data
                    data = TdsValueReader.readMoney4(toDB);
                    break;

                case TYPE_INT8:
                    // Parsing INT8TYPE Data
                    data = TdsValueReader.readInt8(toDB);
                    break;

                case TYPE_GUID:
                    // Parsing GUID Data
                    data = TdsValueReader.readGuid(toDB);
                    break;

                case TYPE_DATENTYPE:
                    // Parsing DATEN Data
                    data = TdsValueReader.readDateN(toDB);
                    break;

                case TYPE_BITN:
                    // Parsing BITN Data
                    data = TdsValueReader.readBitN(toDB);
                    break;

                case TYPE_INTN:
                    // Parsing INTN Data
                    data = TdsValueReader.readIntN(toDB);
                    break;

                case TYPE_VARCHAR:
                    // Parsing VARCHAR Data
                    data = TdsValueReader.readVarChar(toDB);
                    break;

                case TYPE_BIGVARBINARY:
                    // Parsing BIGVARBINARY Data
                    data = TdsValueReader.readBigVarBinary(toDB, tdsVersion, maxLen);
                    break;

                case TYPE_BIGBINARY:
                    // Parsing BIGBINARY Data
                    data = TdsValueReader.readBigBinary(toDB);
                    break;

                case TYPE_BIGVARCHAR:
                    // Parsing BIGVARCHAR Data
                    data = TdsValueReader.readBigVarChar(toDB, collation);
                    break;

                case TYPE_BIGCHAR:
                    // Parsing BIGCHAR Data
                    data = TdsValueReader.readBigChar(toDB, collation);
                    break;

                case TYPE_NVARCHAR:
                    // Parsing NVARCHAR Data
                    data = TdsValueReader.readNVarChar(toDB);
                    break;

                case TYPE_NCHAR:
                    // Parsing NCHAR Data
                    data = TdsValueReader.readNChar(toDB);
                    break;

                case TYPE_VARBINARY:
                    // Parsing VARBINARY Data
                    data = TdsValueReader.readVarBinary(toDB);
                    break;
                case TYPE_BINARY:
                    // Parsing BINARY Data
                    data = TdsValueReader.readBinary(toDB);
                    break;
                case TYPE_CHAR:
                    // Parsing CHAR Data
                    data = TdsValueReader.readChar(toDB);
                    break;
                case TYPE_DATETIMEN:
                    // Parsing DATETIMN Data
                    data = TdsValueReader.readDateTimeN(toDB);
                    break;
                case TYPE_MONEYN:
                    // Parsing MONEYN Data
                    data = TdsValueReader.readMoneyN(toDB);
                    break;
                case TYPE_FLOATN:
                    // Parsing FLOATN Data
                    data = TdsValueReader.readFloatN(toDB);
                    break;
                case TYPE_TEXT:
                    // Parsing TEXT Data
                    data = TdsValueReader.readText(toDB, collation);
                    break;
                case TYPE_NTEXT:
                    // Parsing NTEXT Data
                    data = TdsValueReader.readNText(toDB);
                    break;
                case TYPE_IMAGE:
                    // Parsing IMAGE Data
                    data = TdsValueReader.readImage(toDB);
                    break;
                case TYPE_DECIMALN:
                case TYPE_NUMERICN:
                    // Parsing DECIMALN Data
                    data = TdsValueReader.readDecimalN(toDB, precision, scale);
                    break;
                case TYPE_DECIMAL:
                case TYPE_NUMERIC:
                    // Parsing DECIMAL Data
                    data = TdsValueReader.readDecimal(toDB);
                    break;
                case TYPE_DATETIME2N:
                    // Parsing DATETIME2N Data
                    data = TdsValueReader.readDateTime2N(toDB, scale);
                    break;
                case TYPE_DATETIMEOFFSETN:
                    // Parsing DATETIMEOFFSETN Data
                    data = TdsValueReader.readDateTimeOffsetN(toDB);
                    break;

                case TYPE_TIMENTYPE:
                    // Parsing TIMEN Data
                    data = TdsValueReader.readTimeN(toDB, scale);
                    break;

                case TYPE_XML:

                    // Parsing XMLTYPE Data
                    data = TdsValueReader.readXml(toDB);
                    break;
                case TYPE_UDT:
                    // Parsing UDTTYPE Data
                    data = TdsValueReader.readUdt(toDB);
                    break;
                case TYPE_SQLVARIANT:
                    // Parsing SQLVARIANTTYPE Data
                    data = TdsValueReader.readSqlVariant(toDB);
                    break;
                // An unmatched type consumes nothing and returns null, which callers cannot tell
                // apart from a SQL NULL.
                default:
                    break;
            }

            return data;
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    /**
     * Rebuilds the 40-bit collation value from the four-byte part and the sort id byte, the
     * reverse of writeCollation.
     */
    public static CollationInfo readCollation(TdsInputStream toDB, long tdsVersion) throws DataTypeException
    {
        try
        {
            // Four byte value followed by one byte
            long dataColl = ((long) toDB.readInt() << 8) | (toDB.readUnsignedByte() & ~0);

            return CollationFactory.fromValue(dataColl);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    public static ExtraDataBlock readExtraDataBlock(TdsInputStream toDB) throws DataTypeException
    {
        try
        {
            // Reads one header: a four-byte total length for the whole block, a four-byte length
            // for this header and a 16-bit header type.
            ExtraDataBlock dataEDB = new ExtraDataBlock();
            dataEDB.totalLength = toDB.readUnsignedInt();
            dataEDB.headerLength = toDB.readUnsignedInt();
            dataEDB.headerType = toDB.readUnsignedShort();
            switch (dataEDB.headerType)
            {
                // Header type 2 holds an eight-byte transaction descriptor and a four-byte request
                // count, 18 bytes with its length and type fields.
                case 2:
                    dataEDB.transactionDescriptor = toDB.readLong();
                    dataEDB.outstandingRequestCount = toDB.readUnsignedInt();
                    break;

                default:
                    // Other types keep their data raw; headerLength counts its own four bytes and
                    // the two type bytes, so a length of 10 leaves 4 data bytes, and a length
                    // under 6 gives a negative count and fails.
                    dataEDB.headerData = toDB.readBytes((int) dataEDB.headerLength - 4 - 2);
                    break;
            }
            return dataEDB;
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    public static ParameterList readParameterList(TdsInputStream toDB, long tdsVersion) throws DataTypeException
    {
        try
        {
            // A 16-bit count comes first; zero yields an empty parameter array.
            int colCount = toDB.readUnsignedShort();
            ParameterEntry[] params = new ParameterEntry[colCount];

            for (int i = 0; i < colCount; i++)
            {
                params[i] = new ParameterEntry();
                // Each entry is a four-byte user type whatever the version, 16-bit flags,
                // TYPE_INFO, then the name.
                params[i].userType = toDB.readUnsignedInt();
                params[i].flags = (short) toDB.readUnsignedShort();
                params[i].typeInfo = TdsProtocol.readTypeInfo(toDB, tdsVersion);
                params[i].name = TdsValueReader.readBVarChar(toDB);
            }

            ParameterList dataPList = new ParameterList();
            dataPList.columns = params;
            return dataPList;
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    public static Object readValueWithNullCheck(TdsInputStream toDB, long tdsVersion, byte colType, CollationInfo collation, int maxLen, short precision, short scale) throws DataTypeException
    {
        try
        {
            switch (colType)
            {

                case TYPE_IMAGE:
                case TYPE_TEXT:
                case TYPE_NTEXT:
                    // A zero first byte is the null marker that writeValueWithNullCheck writes, so
                    // the byte is peeked and the stream rewound when it is not zero.
                    toDB.mark();

                    if (toDB.readUnsignedByte() == 0)
                        return null;

                    toDB.reset();

                    // Text and ntext values of the maximum length are preceded by a
                    // length-prefixed text pointer and an eight byte timestamp.
                    if ((colType == TYPE_NTEXT && maxLen == 2147483646)
                            || (colType == TYPE_TEXT && maxLen == Integer.MAX_VALUE))
                    {
                        // Reads the one-byte pointer length and skips that many bytes, 17 bytes in
                        // total for the 16-byte pointer writeTextPointer sends.
                        TdsProtocol.skipLengthPrefixed(toDB); // skip length prefixed data
                        // Skips the eight-byte timestamp that follows the pointer.
                        TdsProtocol.skipEightBytes(toDB); // skip eight bytes
                    }
                    break;

                default:
                    break;
            }

            // Every type ends up in readValueByType; only TEXT, IMAGE and NTEXT get the null and
            // pointer handling above.
            return readValueByType(toDB, tdsVersion, colType, collation, maxLen, precision, scale);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    public static ExtendedPropertyInfo readExtendedProperty(TdsInputStream toDB, long tdsVersion) throws DataTypeException
    {
        // Reads a transaction manager request: a header block, a 16-bit request type, then the
        // fields that type carries.
        ExtendedPropertyInfo dataEPInfo = new ExtendedPropertyInfo();

        // This call sits outside the try, so its DataTypeException reaches the caller as
        // readExtraDataBlock threw it.
        dataEPInfo.headers = readExtraDataBlock(toDB);

        try
        {
            // The request type decides which fields follow, as the switch below shows.
            dataEPInfo.requestType = (short) toDB.readUnsignedShort();

            switch (dataEPInfo.requestType)
            {

                case TM_GET_DTC_ADDRESS:
                case TM_PROPAGATE_XACT:
                    // Address and propagate requests carry one US_VARBYTE payload.
                    dataEPInfo.data = TdsValueReader.readUsVarByte(toDB);
                    break;

                case TM_BEGIN_XACT:
                    // Begin requests carry an isolation level byte and then a transaction name.
                    dataEPInfo.isolationLevel = (byte) toDB.readUnsignedByte();
                    dataEPInfo.name = TdsValueReader.readTransactionName(toDB);
                    break;

                case TM_PROMOTE_XACT:
                    // Promote requests carry no fields after the type.
                    break;

                case TM_COMMIT_XACT:
                case TM_ROLLBACK_XACT:
                    // Commit and rollback read a name, then a flag byte whose bit 0 says whether a
                    // new transaction follows.
                    dataEPInfo.name = TdsValueReader.readTransactionName(toDB);
                    dataEPInfo.flags = (byte) toDB.readUnsignedByte();

                    if ((dataEPInfo.flags & 0x01) == 0x01)
                    {
                        // With bit 0 set an isolation level and a second name follow, and that
                        // second name replaces the first in dataEPInfo.name.
                        dataEPInfo.isolationLevel = (byte) toDB.readUnsignedByte();
                        dataEPInfo.name = TdsValueReader.readTransactionName(toDB);
                    }
                    break;

                case TM_SAVE_XACT:
                    dataEPInfo.name = TdsValueReader.readTransactionName(toDB);
                    break;

                default:
                    // Unknown request types are rejected and rethrown by the catch below with code
                    // 1.
                    throw new DataTypeException(1, ErrorMessages.unknownRequestType(dataEPInfo.requestType));
            }
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }

        return dataEPInfo;
    }

    /**
     * Turns each byte back by an XOR with 0xA5 followed by a swap of its two four-bit halves, then
     * decodes the result with Charsets.UNICODE.
     */
    public static String decodeText(byte[] inData) throws IOException
    {
        // Un-obfuscate first
        byte[] srcBytes = new byte[inData.length];

        // Bytes are handled in pairs, so an even input length is expected.
        for (int i = 0; i < inData.length; i += 2)
        {
            // For an input byte 0xB5 the XOR gives 0x10 and the nibble swap below turns it into
            // 0x01.
            byte b0 = (byte) (inData[i] ^ 0xA5);
            byte b1 = (byte) (inData[i + 1] ^ 0xA5);

            // Masking with 0xFF before the unsigned shift keeps sign extension out of the upper
            // nibble.
            srcBytes[i] = (byte) (((b0 & 0x0F) << 4) | ((b0 & 0xFF) >>> 4));
            srcBytes[i + 1] = (byte) (((b1 & 0x0F) << 4) | ((b1 & 0xFF) >>> 4));
        }

        // Decoding covers the whole converted array, so a trailing unpaired byte is never
        // produced.
        return TdsInputStream.decode(srcBytes, 0, srcBytes.length, Charsets.UNICODE);
    }

    public static void skipLengthPrefixed(TdsInputStream toDB)
            throws DataTypeException
    {
        try
        {
            // The length prefix is one unsigned byte, so at most 255 bytes are skipped after it.
            int length = toDB.readUnsignedByte();
            toDB.skip(length);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    public static void skipEightBytes(TdsInputStream toDB)
            throws DataTypeException
    {
        try
        {
            // Skips exactly eight bytes, the width of the timestamp written by writeEmptyBytes.
            toDB.skip(8);
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(0, ExceptionText.describe(sqle));
        }
    }

    /**
     * Builds metadata holding only the type, the shape of types with no length on the wire.
     */
    private static ColumnMetaData createNullTypeMeta(TdsInputStream toDB, byte colType, long tdsVersion) throws DataTypeException
    {
        try
        {
            ColumnMetaData colMetadata = new ColumnMetaData();
            colMetadata.type = colType;
            return colMetadata;
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    /**
     * Builds metadata with a one-byte maximum length read from the stream, as readTypeInfo does
     * for GUID and INTN.
     */
    private static ColumnMetaData createByteTypeMeta(TdsInputStream toDB, byte colType, long tdsVersion) throws DataTypeException
    {
        try
        {
            ColumnMetaData colMetadata = new ColumnMetaData();
            colMetadata.type = colType;
            colMetadata.maxLength = toDB.readUnsignedByte();
            return colMetadata;
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    /**
     * Builds metadata with a 16-bit maximum length read from the stream.
     */
    private static ColumnMetaData createShortTypeMeta(TdsInputStream toDB, byte colType, long tdsVersion) throws DataTypeException
    {
        try
        {
            ColumnMetaData colMetadata = new ColumnMetaData();
            colMetadata.type = colType;
            colMetadata.maxLength = toDB.readUnsignedShort();
            return colMetadata;
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    /**
     * Builds metadata with a four-byte maximum length read from the stream, the width used for
     * TEXT, NTEXT and SQLVARIANT.
     */
    private static ColumnMetaData createLongTypeMeta(TdsInputStream toDB, byte colType, long tdsVersion) throws DataTypeException
    {
        try
        {
            ColumnMetaData colMetadata = new ColumnMetaData();
            colMetadata.type = colType;
            colMetadata.maxLength = toDB.readUnsignedInt();
            return colMetadata;
        }
        catch (Exception sqle)
        {
            throw new DataTypeException(1, ExceptionText.describe(sqle));
        }
    }

    /**
     * Get length depending on the scale. This method is used for TIME, DATETIME2 and DATETIMEOFFSET
     *
     * @param colType
     * @param scale
     * @return the length of the value for the given scale
     */
    private static byte lookupLengthByScale(byte colType, byte scale) throws DataTypeException
    {
        // Looks up the value length for a scale in the type's table; scales 0 and 1 both map to
        // index 0.
        try
        {
            switch (colType)
            {

                case TYPE_TIMENTYPE:
                    // Length depends scale; scales 0 and 1 share the first length
                    return TIME_LENGTHS[Math.max(scale - 1, 0)];

                case TYPE_DATETIME2N:
                    // Length depends scale
                    return DATETIME2_LENGTHS[Math.max(scale - 1, 0)];

                case TYPE_DATETIMEOFFSETN:
                    // Length depends scale
                    return DATETIMEOFFSET_LENGTHS[Math.max(scale - 1, 0)];

                default:
                    // Other types are rejected, but the catch below reports this too as an invalid
                    // scale.
                    throw new DataTypeException(1, ErrorMessages.unknownType(colType));
            }
        }
        catch (Exception sqle)
        {
            // Every failure, such as scale 8 indexing past the seven-entry tables, is reported as
            // an invalid scale with code 1.
            throw new DataTypeException(1, ErrorMessages.invalidScale("TIMENTYPE/DATETIME2NTYPE/DATETIMEOFFSETNTYPE"));
        }
    }
}
