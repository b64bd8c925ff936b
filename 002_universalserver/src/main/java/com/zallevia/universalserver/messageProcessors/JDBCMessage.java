/*
 * Reads and writes one message of a binary wire format: a 26-byte header followed by fields, each
 * led by a 4-byte big-endian length. setInStream binds the input stream and fills the header right
 * away. After that, the header getters decode it and readNextField takes the fields in order.
 * setOutStream must be called before any appendField, because fields are written straight to that
 * stream and not buffered here. The header array is shared state between reading and writing, so
 * cloneHeader can copy another message's header, which setDataSize, setStatus and setObjectId can
 * then change in place.
 */
package com.zallevia.universalserver.messageProcessors;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A message of the JDBC protocol: a fixed size header
 * followed by length-prefixed fields
 */
class JDBCMessage {
	/**
	 * Header layout as used below: total size int at 0, field count at 4, connection ID at 8,
	 * object ID at 12, statement ID at 16, object type byte at 20, method byte at 21, status byte
	 * at 23, transport type byte at 24.
	 */
	public static final int HEADER_LEN=26;

	public static final int TYPE_CONNECTION=0x01;
	public static final int TYPE_STATEMENT=0x02;
	public static final int TYPE_RESULTSET=0x03;
	public static final int TYPE_RESULTSET_METADATA=0x04;
	public static final int TYPE_DATABASE_METADATA=0x05;

	/**
	 * Method codes are only meaningful together with the object type at byte 20, so 0x01 is
	 * Connect for a connection but ExecuteDirect for a statement.
	 */
	public static final int METHOD_CONN_CONNECT=0x01;
	public static final int METHOD_CONN_AUTOCOMMIT=0x02;
	public static final int METHOD_CONN_COMMIT=0x03;
	public static final int METHOD_CONN_ROLLBACK=0x04;
	public static final int METHOD_CONN_ISOLATION=0x05;
	public static final int METHOD_CONN_READONLY=0x06;
	public static final int METHOD_CONN_GET_CATALOG=0x07;
	public static final int METHOD_CONN_NATIVESQL=0x08;
	public static final int METHOD_CONN_CLOSE=0x09;
	public static final int METHOD_CONN_CLOSE_ALL_STATEMENTS=0x0A;
	public static final int METHOD_CONN_SET_CATALOG=0x0B;
	public static final int METHOD_CONN_SHUTDOWN=0x62;
	public static final int METHOD_CONN_PING=0x63;

	public static final int METHOD_STAT_EXECDIRECT=0x01;
	public static final int METHOD_STAT_CLOSE=0x02;
	public static final int METHOD_STAT_PREPARE=0x03;
	public static final int METHOD_STAT_EXECUTE=0x04;
	public static final int METHOD_STAT_GETOUTPARAMS=0x05;
	public static final int METHOD_STAT_BATCH=0x07;
	public static final int METHOD_STAT_BATCH_PREPARED=0x08;
	public static final int METHOD_STAT_MORE_RESULTS=0x09;
	public static final int METHOD_STAT_GET_ROWCOUNT=0x0A;
	public static final int METHOD_STAT_PREPARE_CALL=0x0B;
	public static final int METHOD_STAT_CANCEL=0x61;

	public static final int METHOD_RESULTSET_FETCH=0x01;
	public static final int METHOD_RESULTSET_CLOSE=0x02;
	public static final int METHOD_RESULTSET_GET_CURSOR_NAME=0x03;
	public static final int METHOD_RESULTSET_INSERT_ROW=0x04;
	public static final int METHOD_RESULTSET_UPDATE_ROW=0x05;
	public static final int METHOD_RESULTSET_DELETE_ROW=0x06;
	protected static final byte METHOD_RESULTSET_IS_BEFORE_FIRST=0x0A;
	protected static final byte METHOD_RESULTSET_IS_AFTER_LAST=0x0B;
	protected static final byte METHOD_RESULTSET_IS_FIRST=0x0C;
	protected static final byte METHOD_RESULTSET_IS_LAST=0x0D;
	protected static final byte METHOD_RESULTSET_BEFORE_FIRST=0x0E;
	protected static final byte METHOD_RESULTSET_AFTER_LAST=0x0F;
	protected static final byte METHOD_RESULTSET_FIRST=0x10;
	protected static final byte METHOD_RESULTSET_LAST=0x11;
	protected static final byte METHOD_RESULTSET_STATUS=0x12;

	//0D = 13
	//0A = 10

	public static final int METHOD_DBMETA_SCALAR_DATA=0x01;
	public static final int METHOD_DBMETA_TRACE=0x63;

	public static final int IOTYPE_INPUT=0x00;
	public static final int IOTYPE_OUTPUT=0x01;
	public static final int IOTYPE_INOUT=0x02;

	/**
	 * Package-private so cloneHeader can read another instance's array directly.
	 */
	byte[] headerBytes = new byte[HEADER_LEN];
	private BufferedInputStream inStream;
	public OutputStream outStream;

	public JDBCMessage() {
	}

	/**
	 * A single read may return fewer bytes than asked, so this loops until the array is filled
	 * from offset 0. A needed count of 0 returns at once, and end of stream raises an IOException
	 * that reports how far it got.
	 */
	private void readBytes(byte[] bytes, int totalBytesNeeded) throws IOException {
		int totalBytesRead=0;
		while (totalBytesRead<totalBytesNeeded) {
			int bytesReadThisTime = inStream.read(bytes,totalBytesRead,totalBytesNeeded-totalBytesRead);
			if (bytesReadThisTime<0) {
				throw new IOException("Premature end of input stream after bytes read:"+totalBytesRead);
			}
			else {
				totalBytesRead=totalBytesRead+bytesReadThisTime;
			}
		}

	}

	/**
	 * Consumes exactly HEADER_LEN bytes and nothing of the first field, so readNextField must be
	 * called next to walk the fields.
	 */
	public void setInStream(BufferedInputStream bis) throws IOException {
		//$$ get ready to read next message
		this.inStream=bis;
		//$$ read in ONLY 26 bytes
		readBytes(headerBytes,HEADER_LEN);
	}

	public void setOutStream(OutputStream os) {
		outStream=os;
	}

	/**
	 * Inbound field layout: 4-byte length, that many data bytes, then one trailing byte that is
	 * read and dropped. For example, length 3 consumes 4 + 3 + 1 = 8 bytes.
	 */
	public byte[] readNextField() throws IOException {
		int len = readInt();
		if (len < 0) {
			throw new IOException("Invalid field length:"+len);
		}
		//$$ read len bytes, growing the buffer only as data arrives
		byte[] bytes = readFieldBytes(len);
		//$$ byte marker for next field, else EOT
		inStream.read();
		return bytes;
	}

	/**
	 * Reads in chunks of at most 8192 bytes, so a large declared length costs memory only as data
	 * actually arrives. For len 20000 the chunks are 8192, 8192 and 3616. For len 0 the loop is
	 * skipped and an empty array is returned.
	 */
	private byte[] readFieldBytes(int len) throws IOException {
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream baos = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			readBytes(chunk, n);
			baos.write(chunk, 0, n);
			remaining -= n;
		}
		return baos.toByteArray();
	}

	/**
	 * Encodes true as the single ASCII byte '1' and false as '0'.
	 */
	public void appendField(boolean fieldData) throws IOException {
		byte[] bytes = new byte[1];
		bytes[0]=(fieldData)? (byte)'1' : (byte)'0';
		appendField(bytes);
	}

	/**
	 * Outbound field layout: 4-byte length, two zero bytes, then the data. This differs from the
	 * inbound layout that readNextField expects.
	 */
	public void appendField(byte[] fieldData) throws IOException {
		writeInt(fieldData.length);
		byte markerByte[]=new byte[1];
		outStream.write(markerByte);
		outStream.write(markerByte);
		outStream.write(fieldData);
	}

	/**
	 * Same layout as the plain overload, but the two bytes after the length carry the parameter
	 * type and a null flag of 1 or 0.
	 */
	public void appendField(byte[] fieldData, byte TYPE_OF_PARAM, boolean isNull)
	throws IOException {
		writeInt(fieldData.length);
		byte markerByte[]=new byte[1];
		markerByte[0]=TYPE_OF_PARAM;
		outStream.write(markerByte);
		markerByte[0]=(byte)(isNull?1:0);
		outStream.write(markerByte);
		outStream.write(fieldData);

	}

	/**
	 * Uses String.getBytes, so the bytes follow the platform default charset.
	 */
	public void appendField(String fieldData) throws IOException {
		appendField(fieldData.getBytes());
	}

	/**
	 * Sent as decimal text, not as binary. For example, 42 becomes the two bytes "42" with a
	 * length prefix of 2.
	 */
	public void appendField(int fieldData) throws IOException {
		appendField(""+fieldData);
	}

	/**
	 * InputStream.read yields 0 to 255 per byte, so no masking is needed here, unlike
	 * readHeaderInt.
	 */
	private int readInt() throws IOException {
		return (inStream.read() << 24)
			+ (inStream.read() << 16)
			+ (inStream.read() << 8)
			+ (inStream.read() << 0);
	}

	/**
	 * Header bytes are signed, so each is masked with 255 before shifting. For example, a stored
	 * 0xFF, which Java sees as -1, adds 255 rather than -1.
	 */
	private int readHeaderInt(int offset) {
		return ((headerBytes[offset+0] & 255) << 24)
			+ ((headerBytes[offset+1] & 255) << 16)
			+ ((headerBytes[offset+2] & 255) << 8)
			+ ((headerBytes[offset+3] & 255) << 0);
	}

	/**
	 * OutputStream.write keeps only the low 8 bits, so the sign-extending shift is harmless. For
	 * example, 300 goes out as 0, 0, 1, 44.
	 */
	private void writeInt(int val) throws IOException {
		outStream.write((val & 0xFF000000) >> 24);
		outStream.write((val & 0x00FF0000) >> 16);
		outStream.write((val & 0x0000FF00) >> 8);
		outStream.write((val & 0x000000FF) >> 0);
	}

	/**
	 * Big-endian mirror of readHeaderInt, writing into the header array instead of the stream.
	 */
	private void writeHeaderInt(int offset, int val) {
		headerBytes[offset+0]=(byte)((val & 0xFF000000) >> 24);
		headerBytes[offset+1]=(byte)((val & 0x00FF0000) >> 16);
		headerBytes[offset+2]=(byte)((val & 0x0000FF00) >> 8);
		headerBytes[offset+3]=(byte)((val & 0x000000FF) >> 0);
	}

	public int getNumProtoFields() {
		return readHeaderInt(4);
	}

	public int getConnectionID() {
		return readHeaderInt(8);
	}

	public int getObjectID() {
		return readHeaderInt(12);
	}

	public int getStmtID() {
		return readHeaderInt(16);
	}

	/**
	 * Returns the signed byte, so values above 0x7F come back negative.
	 */
	public int getJDBCObjectType() {
		return headerBytes[20];
	}

	public int getProtocolTransportType() {
		return headerBytes[24];
	}

	/**
	 * The int type constants match the byte switch because each of them fits in a byte.
	 */
	public String getJDBCTypeString() {
		switch (headerBytes[20]) {
			case TYPE_CONNECTION: return "Connection";
			case TYPE_STATEMENT: return "Statement";
			case TYPE_RESULTSET: return "ResultSet";
			case TYPE_RESULTSET_METADATA: return "ResultSetMetaData";
			case TYPE_DATABASE_METADATA: return "DatabaseMetaData";
		}
		return "Unknown type:"+headerBytes[20];
	}

	public int getMethod() {
		return headerBytes[21];
	}

	/**
	 * A known type with an unlisted method falls out of the inner switch and reaches the "Unknown
	 * Method" return. Codes such as METHOD_CONN_PING or METHOD_STAT_CANCEL have no name here, so
	 * they end up there.
	 */
	public String getJDBCMethodString() {
		byte type = headerBytes[20];
		byte method = headerBytes[21];
		switch (type) {
			case TYPE_CONNECTION: {
				switch (method) {
					case METHOD_CONN_CONNECT : return "Connect";
					case METHOD_CONN_AUTOCOMMIT : return "SetAutoCommit";
					case METHOD_CONN_COMMIT : return "Commit";
					case METHOD_CONN_ROLLBACK : return "Rollback";
					case METHOD_CONN_ISOLATION : return "SetIsolation";
					case METHOD_CONN_READONLY : return "SetReadOnly";
					case METHOD_CONN_GET_CATALOG : return "GetCatalog";
					case METHOD_CONN_NATIVESQL : return "NativeSQL";
					case METHOD_CONN_CLOSE : return "Close";
					case METHOD_CONN_CLOSE_ALL_STATEMENTS : return "CloseAllStatements";
					case METHOD_CONN_SET_CATALOG : return "SetCatalog";
				}
				break;
			}
			case TYPE_STATEMENT: {
				switch (method) {
					case METHOD_STAT_EXECDIRECT : return "ExecuteDirect";
					case METHOD_STAT_CLOSE : return "Close";
					case METHOD_STAT_PREPARE : return "Prepare";
					case METHOD_STAT_EXECUTE : return "Execute";
					case METHOD_STAT_GETOUTPARAMS : return "GetOutputParams";
					case METHOD_STAT_BATCH : return "ExecuteBatch";
					case METHOD_STAT_BATCH_PREPARED : return "ExecuteBatchPrepared";
					case METHOD_STAT_MORE_RESULTS : return "MoreResults";
					case METHOD_STAT_PREPARE_CALL : return "PrepareCall";
				}
				break;
			}
			case TYPE_RESULTSET: {
				switch (method) {
					case METHOD_RESULTSET_FETCH : return "Fetch";
					case METHOD_RESULTSET_CLOSE : return "Close";
					case METHOD_RESULTSET_INSERT_ROW : return "InsertRow";
					case METHOD_RESULTSET_UPDATE_ROW : return "UpdateRow";
					case METHOD_RESULTSET_DELETE_ROW : return "DeleteRow";
					case METHOD_RESULTSET_IS_BEFORE_FIRST : return "IsBeforeFirst";
					case METHOD_RESULTSET_IS_AFTER_LAST : return "IsAfterLast";
					case METHOD_RESULTSET_IS_FIRST  : return "IsFirst";
					case METHOD_RESULTSET_IS_LAST  : return "IsLast";
					case METHOD_RESULTSET_BEFORE_FIRST  : return "BeforeFirst";
					case METHOD_RESULTSET_AFTER_LAST  : return "AfterLast";
					case METHOD_RESULTSET_FIRST   : return "First";
					case METHOD_RESULTSET_LAST   : return "Last";
					case METHOD_RESULTSET_STATUS  : return "Status";
				}
				break;
			}
			// Named by type alone, whatever the method byte holds.
			case TYPE_RESULTSET_METADATA: {
				return "ResultSetMetaData";
			}
			case TYPE_DATABASE_METADATA: {
				//$$ type is DATABASEMETADATA
				switch (method) {
					case METHOD_DBMETA_TRACE : return "Trace";
					case METHOD_DBMETA_SCALAR_DATA : return "ScalarMetaData";
				}
				break;
			}
			// Only reached for an unrecognised type, so both bytes are reported.
			default:
				return "Unknown Type:"+type+", Method:"+method;
		}
		return "Unknown Method:"+headerBytes[21];
	}

	/**
	 * Only the low 8 bits of status are kept.
	 */
	public void setStatus(int status) {
		headerBytes[23]=(byte)status;
	}

	/**
	 * Copies all 26 bytes, so every header value of msgO replaces this one's.
	 */
	public void cloneHeader(JDBCMessage msgO) {
		System.arraycopy(msgO.headerBytes,0,headerBytes,0,HEADER_LEN);
	}

	/**
	 * Stores payload plus header length. For example, a 100-byte payload is recorded as 126.
	 */
	public void setDataSize(int newSize) {
		writeHeaderInt(0,newSize+HEADER_LEN);
	}

	public void setObjectId(int id) {
		writeHeaderInt(12,id);
	}

	/**
	 * Decodes every value from the current header bytes, so it reflects later calls to setObjectId
	 * or cloneHeader.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ProtoFields:").append(getNumProtoFields());
		sb.append(", connID:").append(getConnectionID());
		sb.append(", ObjectID:").append(getObjectID());
		sb.append(", StmtID:").append(getStmtID());
		sb.append(", Type:").append(getJDBCTypeString());
		sb.append(", Method:").append(getJDBCMethodString());
		return sb.toString();
	}
}
