package com.zallevia.universalserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Test client of the JDBC bridge protocol: writes request frames and reads the server's replies.
 */
public class JDBCClient {
	public static final int CONNECTION = 1, STATEMENT = 2, RESULTSET = 3, RESULTSET_METADATA = 4, DATABASE_METADATA = 5;
	public static final byte[] END = {(byte) 255};

	public Socket socket;
	public int connection;
	public int transport;

	public JDBCClient(Socket s) throws IOException {
		socket = s;
		socket.setSoTimeout(10000);
	}

	public JDBCClient(int port) throws IOException {
		this(open(port));
	}

	/** a socket to the port, once its listener has started */
	public static Socket open(int port) throws IOException {
		for (int i = 0;; i++) {
			try {
				return new Socket("localhost", port);
			} catch (ConnectException e) {
				if (i == 100) throw e;
				try { Thread.sleep(100); } catch (InterruptedException ie) { throw e; }
			}
		}
	}

	/** the 26-byte header, then each field as its length, its bytes and a marker byte; an Object[] adds its elements */
	public static byte[] frame(int type, int method, int connection, int object, int transport, Object... fields) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int count = addFields(new DataOutputStream(body), fields);
		ByteBuffer header = ByteBuffer.allocate(26 + body.size());
		header.putInt(26 + body.size()).putInt(count).putInt(connection).putInt(object).putInt(0)
			.put((byte) type).put((byte) method).put(24, (byte) transport).position(26);
		return header.put(body.toByteArray()).array();
	}

	private static int addFields(DataOutputStream out, Object[] fields) throws IOException {
		int count = 0;
		for (Object field : fields) {
			if (field instanceof Object[]) {
				count += addFields(out, (Object[]) field);
				continue;
			}
			byte[] bytes = field instanceof byte[] ? (byte[]) field : field.toString().getBytes("UTF-8");
			out.writeInt(bytes.length);
			out.write(bytes);
			out.write(0);
			count++;
		}
		return count;
	}

	public Reply call(int type, int method, int object, Object... fields) throws IOException {
		socket.getOutputStream().write(frame(type, method, connection, object, transport, fields));
		return Reply.read(socket.getInputStream());
	}

	/** the eight fields of a connect: the database URL, user sa and an empty password among them */
	public static Object[] connectFields(String url) {
		return new Object[] {"", "", url, "sa", "", "", "", ""};
	}

	public Reply connect(String url) throws IOException {
		Reply reply = call(CONNECTION, 1, 0, connectFields(url));
		connection = reply.objectId;
		return reply;
	}

	/** the ten statement option fields: max rows, query timeout, fetch size, cursor type and concurrency, result set number, SQL */
	public static Object[] options(int fetchSize, int cursorType, int concurrency, int resultSet, String sql) {
		return new Object[] {"", 0, 0, "", "", fetchSize, cursorType, concurrency, resultSet, sql};
	}

	/** executes directly on statement n; a result set gets number n too */
	public Reply execute(int n, String sql, Object... more) throws IOException {
		return call(STATEMENT, 1, n, options(0, 0, 0, n, sql), more);
	}

	/** every value of the query's rows, fetched in one go */
	public List<String> query(String sql) throws IOException {
		Reply result = execute(90, sql);
		if (result.status != 1) throw new IOException(result.text(0));
		List<String> values = call(RESULTSET, 1, 90, "N 0", "").texts();
		call(STATEMENT, 2, 90);
		return values;
	}

	/** a parameter's description: position, type, 0 in, 1 out, 2 in and out, 'c' end of row */
	public static byte[] param(int pos, int type, int callType) {
		return new byte[] {0, (byte) pos, (byte) 255, (byte) type, (byte) callType, 0, 0};
	}

	/** a reply: the message count, the 26-byte header, then each field as its length, type, null flag and bytes */
	public static class Reply {
		public int status;
		public int objectId;
		public List<byte[]> fields = new ArrayList<byte[]>();
		public List<Boolean> nulls = new ArrayList<Boolean>();

		public static Reply read(InputStream in) throws IOException {
			DataInputStream data = new DataInputStream(in);
			Reply reply = new Reply();
			if (data.readInt() != 1) throw new IOException("Not one message");
			byte[] header = new byte[26];
			data.readFully(header);
			ByteBuffer h = ByteBuffer.wrap(header);
			reply.status = header[23];
			reply.objectId = h.getInt(12);
			for (int left = h.getInt(0) - 26; left > 0;) {
				byte[] field = new byte[data.readInt()];
				data.readByte();
				reply.nulls.add(data.readByte() == 1);
				data.readFully(field);
				reply.fields.add(field);
				left -= field.length + 6;
			}
			return reply;
		}

		public String text(int i) {
			return new String(fields.get(i));
		}

		public int number(int i) {
			return ByteBuffer.wrap(fields.get(i)).getInt();
		}

		public List<String> texts() {
			List<String> texts = new ArrayList<String>();
			for (int i = 0; i < fields.size(); i++) texts.add(text(i));
			return texts;
		}
	}
}
