/*
 * Drives one UniversalServer, shared by every test, through raw sockets, HTTP, TLS and its admin
 * port. It checks each JDBC bridge message family: connection, statement, result set, metadata and
 * trace. Because the server is shared, each test opens its own in-memory H2 database under a
 * distinct name. JDBCClient builds the frames and parses replies. Most asserts read the reply
 * status, 1 on success and 0 on error, or its first field.
 */
package com.zallevia.universalserver;

import static com.zallevia.universalserver.JDBCClient.*;
import static org.junit.Assert.*;

import com.zallevia.universalserver.JDBCClient.Reply;
import com.zallevia.universalserver.listeners.Listener;
import com.zallevia.universalserver.messagePipes.MessagePipeClassFactoryRaw;
import com.zallevia.universalserver.messageProcessors.MessageProcessorClassFactoryJDBC;
import com.zallevia.universalserver.messageProcessors.MessageProcessorJDBC;
import com.zallevia.universalserver.util.Log;
import com.zallevia.universalserver.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the server, through a UniversalServer started from src/test/resources/UniversalServerTest.xml:
 * a jdbc listener on 21150, admin on 21151, jdbc over http on 21152 and jdbc over ssl on 21153.
 */
public class UniversalServerTest {
	static final int RAW = 21150, ADMIN = 21151, HTTP = 21152, SSL = 21153;
	/**
	 * Kept static so tests can inspect server.connectionPools directly.
	 */
	static UniversalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new UniversalServer("src/test/resources/UniversalServerTest.xml");
		server.startUp();
	}

	static JDBCClient connected(String database) throws Exception {
		JDBCClient client = new JDBCClient(RAW);
		// DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its connections close. The
		// pool is keyed by this full URL string.
		assertEquals(1, client.connect("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1").status);
		return client;
	}

	@Test
	public void adminPageDescribesTheServer() throws Exception {
		// The client is never closed, so the page must list this pool with a session in use.
		connected("admin");
		Socket socket = open(ADMIN);
		// readAllBytes returns only once the admin service closes the socket after its HTTP/1.0
		// reply.
		socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes());
		String page = new String(socket.getInputStream().readAllBytes());
		assertTrue(page.startsWith("HTTP/1.0 200 OK"));
		// The license text and the listener name come from the test configuration, and Version:1.0
		// from productVersion.
		for (String part : new String[] {"<h2>UniversalServer</h2>", "Version:1.0", "MachineName:" + Util.getMachineName(),
				"License:Test licence", "<td>JDBC over SSL</td><td>21153</td><td>ssl</td><td>jdbc</td>",
				"<h4>jdbc:h2:mem:admin;DB_CLOSE_DELAY=-1</h4>", "<td>sa</td><td>in use</td>"}) {
			assertTrue(part, page.contains(part));
		}
	}

	@Test
	public void connectionMessages() throws Exception {
		JDBCClient client = connected("conn");
		int number = client.connection;
		assertEquals(0, client.execute(1, "create table t(id int)").number(0));
		// The traced effect is that after method 2 with "0", method 4 discards the first insert.
		// The second insert, followed by method 3, survives method 4, so the query shows only 2.
		assertEquals(1, client.call(CONNECTION, 2, 0, "0").status);
		client.execute(1, "insert into t values(1)");
		client.call(CONNECTION, 4, 0);
		assertEquals(Arrays.asList(), client.query("select id from t"));
		client.execute(1, "insert into t values(2)");
		client.call(CONNECTION, 3, 0);
		client.call(CONNECTION, 4, 0);
		assertEquals(Arrays.asList("2"), client.query("select id from t"));
		// The byte 8 becomes the JDBC isolation value 8, TRANSACTION_SERIALIZABLE.
		assertEquals(1, client.call(CONNECTION, 5, 0, new byte[] {8}).status);
		assertEquals(8, server.connectionPools.findSession(number).con.getTransactionIsolation());
		assertEquals(1, client.call(CONNECTION, 6, 0, "0").status);
		// Method 7 returns the value that method 11 stored, and method 8 returns the SQL it was
		// given unchanged.
		assertEquals(1, client.call(CONNECTION, 11, 0, "CONN").status);
		assertEquals("CONN", client.call(CONNECTION, 7, 0).text(0));
		assertEquals("select 1", client.call(CONNECTION, 8, 0, "select 1").text(0));
		client.execute(2, "select id from t");
		// After method 10, the result set opened as number 2 can no longer be found.
		assertEquals(1, client.call(CONNECTION, 10, 0).status);
		assertEquals("Cannot find resultset number:2", client.call(RESULTSET, 18, 2).text(0));
		// Method 9 hands the session back to its pool. Reconnecting with the same URL and user
		// gets the same free session and number, and closing has reset its isolation to the pool
		// default, 2 here.
		assertEquals(1, client.call(CONNECTION, 9, 0).status);
		assertNull(server.connectionPools.findSession(number));
		assertEquals(number, connected("conn").connection);
		assertEquals(2, server.connectionPools.findSession(number).con.getTransactionIsolation());
	}

	@Test
	public void executeDirect() throws Exception {
		JDBCClient client = connected("direct");
		client.execute(1, "create table people(id int primary key, name varchar(20))");
		// The update count of a multi-row insert is the number of rows inserted, 2.
		assertEquals(2, client.execute(1, "insert into people values(1, 'ann'), (2, 'bob')").number(0));
		Reply query = client.execute(1, "select id, name from people");
		assertEquals(-1, query.number(0));
		assertEquals(Arrays.asList("2", "ID", "0", "NAME", "0", "data"), query.texts().subList(1, 7));
		// The SQL field can name a DatabaseMetaData method, with its arguments following as extra
		// fields. The reply is shaped like a query's, and its rows are fetched with RESULTSET
		// method 1.
		Reply tables = client.execute(3, "getTables", "null", "PUBLIC", "PEOPLE", "null");
		assertEquals(-1, tables.number(0));
		assertTrue(tables.texts().contains("TABLE_NAME"));
		assertTrue(client.call(RESULTSET, 1, 3, "N 0", "").texts().contains("PEOPLE"));
		assertTrue(client.execute(4, "getColumns", "null", "PUBLIC", "PEOPLE", "%").texts().contains("COLUMN_NAME"));
		assertTrue(client.call(RESULTSET, 1, 4, "N 0", "").texts().containsAll(Arrays.asList("ID", "NAME")));
		assertEquals(1, client.execute(5, "getProcedures", "null", "null", "%").status);
		assertEquals("Unknown database meta request:getNothing", client.execute(6, "getNothing").text(0));
	}

	@Test
	public void preparedStatementsAndBatches() throws Exception {
		JDBCClient client = connected("prepared");
		client.execute(1, "create table item(id bigint, name varchar(20), price decimal(5,2), ok boolean, d date)");
		assertEquals(1, client.call(STATEMENT, 3, 2, "0", "0", "insert into item values(?, ?, ?, ?, ?)").status);
		// Each parameter is a descriptor followed by its value, and END closes the list. The type
		// codes are java.sql.Types: -5 BIGINT, 1 CHAR, 3 DECIMAL, -7 BIT, 91 DATE.
		Reply insert = client.call(STATEMENT, 4, 2, options(0, 0, 0, 0, ""), param(1, -5, 0), "7", param(2, 1, 0), "tea",
			param(3, 3, 0), "2.50", param(4, -7, 0), "1", param(5, 91, 0), "0", END);
		assertEquals(1, insert.number(0));
		// A descriptor with 'c' ends each batch row. The hand-built descriptor differs from param
		// only in byte 5 being 1, and row 9's date reads back empty.
		Reply batch = client.call(STATEMENT, 8, 2, options(0, 0, 0, 0, ""),
			param(1, -5, 0), "8", param(2, 1, 0), "cake", param(3, 3, 0), "1", param(4, -7, 0), "0", param(5, 91, 0), "0", param(0, 0, 'c'), "",
			param(1, -5, 0), "9", param(2, 1, 0), "pie", param(3, 3, 0), "2", param(4, -7, 0), "0",
			new byte[] {0, 5, (byte) 255, 91, 0, 1, 0}, "", param(0, 0, 'c'), "", END);
		assertEquals(Arrays.asList(1, 1), Arrays.asList(batch.number(0), batch.number(1)));
		// Id 8 is excluded. The values read back as "1" → true, DECIMAL "2" → 2.00 and date "0" →
		// 1970-01-01.
		assertEquals(Arrays.asList("7", "tea", "2.50", "true", "1970-01-01", "9", "pie", "2.00", "false", ""),
			client.query("select * from item where id <> 8 order by id"));
		// The plain SQL batch ends with "c". Its counts are 1, then 2 for the rows 8 and 9 left
		// after the first delete.
		Reply statements = client.call(STATEMENT, 7, 3, options(0, 0, 0, 0, ""), "delete from item where id = 7", "delete from item", "c");
		assertEquals(Arrays.asList(1, 2), Arrays.asList(statements.number(0), statements.number(1)));
		Reply more = client.call(STATEMENT, 9, 3, "4");
		assertEquals(0, more.fields.get(0)[0]);
		assertEquals(-1, more.number(1));
		// Method 2 closes statement 2, so executing it afterwards answers the lookup error.
		assertEquals(1, client.call(STATEMENT, 2, 2).status);
		assertTrue(client.call(STATEMENT, 4, 2, options(0, 0, 0, 0, ""), END).text(0).contains("Cannot find statement number:2"));
	}

	@Test
	public void callableStatementOutParameters() throws Exception {
		JDBCClient client = connected("call");
		// Method 11 prepares a callable statement. param(1, 4, 1) registers position 1 as an
		// INTEGER out parameter, and method 5 returns the out values: ABS(-5) gives 5.
		assertEquals(1, client.call(STATEMENT, 11, 1, "0", "0", "{? = call ABS(?)}").status);
		assertEquals(1, client.call(STATEMENT, 4, 1, options(0, 0, 0, 1, ""), param(1, 4, 1), "", param(2, 4, 0), "-5", END).status);
		assertEquals(Arrays.asList("5"), client.call(STATEMENT, 5, 1).texts());
	}

	@Test
	public void resultSets() throws Exception {
		JDBCClient client = connected("rs");
		client.execute(1, "create table n(id int primary key, name varchar(9))");
		client.execute(1, "insert into n values(1, 'one'), (2, 'two'), (3, 'three')");
		// With fetch size 2, the first fetch returns rows 1 and 2 and the second fetch returns the
		// remaining row 3.
		client.call(STATEMENT, 1, 2, options(2, 0, 0, 2, "select id from n order by id"));
		assertEquals(Arrays.asList("1", "2"), client.call(RESULTSET, 1, 2, "N 0", "").texts());
		assertEquals(Arrays.asList("3"), client.call(RESULTSET, 1, 2, "N 0", "").texts());
		assertEquals(1, client.call(RESULTSET, 2, 2).status);
		assertEquals("Cannot find resultset number:2", client.call(RESULTSET, 18, 2).text(0));

		// 1004 is TYPE_SCROLL_INSENSITIVE and 1008 is CONCUR_UPDATABLE, as needed by the scrolling
		// and row changes below.
		client.call(STATEMENT, 1, 3, options(1, 1004, 1008, 3, "select id, name from n order by id"));
		assertEquals(Arrays.asList("2", "two"), client.call(RESULTSET, 1, 3, "A 2", "").texts());
		assertEquals("2", client.call(RESULTSET, 18, 3).text(0));
		assertEquals(Arrays.asList("3", "three"), client.call(RESULTSET, 1, 3, "N -1", "").texts());
		// With the cursor on row 3, method 13 answers 1 for "3" and 0 for "1". Methods 10 and 11
		// report different answers after methods 14 and 15 move the cursor.
		assertEquals(1, client.call(RESULTSET, 13, 3, "3").fields.get(0)[0]);
		assertEquals(0, client.call(RESULTSET, 13, 3, "1").fields.get(0)[0]);
		client.call(RESULTSET, 14, 3);
		assertEquals(1, client.call(RESULTSET, 10, 3).fields.get(0)[0]);
		assertEquals(0, client.call(RESULTSET, 11, 3).fields.get(0)[0]);
		client.call(RESULTSET, 15, 3);
		assertEquals(1, client.call(RESULTSET, 11, 3).fields.get(0)[0]);
		// Methods 4, 5 and 6 change rows through the result set. The final query shows row 4
		// added, row 1 renamed to uno and row 2 gone.
		assertEquals(1, client.call(RESULTSET, 4, 3, "", new byte[] {0, 1, (byte) 255, 4, 0, 0}, "4",
			new byte[] {0, 2, (byte) 255, 1, 0, 0}, "four", param(0, 0, 'c'), "").status);
		assertEquals(1, client.call(RESULTSET, 5, 3, "1", param(2, 1, 0), "uno", param(0, 0, 'c'), "").status);
		assertEquals(1, client.call(RESULTSET, 6, 3, "2").status);
		assertEquals(Arrays.asList("1", "uno", "3", "three", "4", "four"), client.query("select id, name from n order by id"));
	}

	@Test
	public void metaDataAndTrace() throws Exception {
		JDBCClient client = connected("meta");
		client.execute(1, "select 42 as answer");
		// The single ANSWER column yields 18 fields, and a database metadata reply has 67 fields,
		// the sixth being the product name.
		Reply columns = client.call(RESULTSET_METADATA, 0, 1);
		assertEquals(18, columns.fields.size());
		assertEquals(Arrays.asList("ANSWER", "META", "11", "4", "INTEGER"), columns.texts().subList(0, 5));
		Reply database = client.call(DATABASE_METADATA, 1, 0);
		assertEquals(67, database.fields.size());
		assertEquals("H2", database.text(5));
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Log.logLevel and System.out are global and shared with the other tests, hence the
		// restore in finally. Level 6 makes the trace message print.
		System.setOut(new PrintStream(captured, true));
		try {
			Log.logLevel = 6;
			assertEquals(1, client.call(DATABASE_METADATA, 99, 0, "trace from the client").status);
		} finally {
			Log.logLevel = 2;
			System.setOut(out);
		}
		assertTrue(captured.toString().contains("trace from the client"));
	}

	@Test
	public void errorsAnswerStatusZero() throws Exception {
		JDBCClient client = connected("errors");
		Reply error = client.execute(1, "select * from nosuch");
		assertEquals(0, error.status);
		assertTrue(error.text(0).contains("NOSUCH"));
		// The session still serves queries after an SQL error.
		assertEquals(Arrays.asList("1"), client.query("select 1"));
		// With an unknown number, both connection and statement messages answer the session lookup
		// error text.
		client.connection = 9999;
		assertEquals("Cannot find session number:9999", client.call(CONNECTION, 3, 0).text(0));
		assertEquals("Cannot find session number:9999", client.execute(1, "select 1").text(0));
	}

	@Test
	public void jdbcOverHttpAndTransportThreeCloseTheSocket() throws Exception {
		Socket socket = open(HTTP);
		// Over the HTTP pipe, the frame follows the POST headers without a Content-Length. The
		// reply is a 44-byte HTTP header, one reply frame, and then the server closes the socket.
		socket.getOutputStream().write("POST / HTTP/1.0\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes());
		socket.getOutputStream().write(frame(CONNECTION, 1, 0, 0, 0, connectFields("jdbc:h2:mem:http")));
		InputStream in = socket.getInputStream();
		assertEquals("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n", new String(in.readNBytes(44)));
		assertEquals(1, Reply.read(in).status);
		assertEquals(-1, in.read());

		JDBCClient client = connected("transport");
		// Transport 3 in header byte 24 still gets its reply, after which the server closes the
		// socket.
		client.transport = 3;
		assertEquals(-1, client.execute(1, "select 1").number(0));
		assertEquals(-1, client.socket.getInputStream().read());
	}

	@Test
	public void sslListenerServesJdbc() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("src/test/resources/test.p12"), "testpass".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust store is the test keystore itself, so its certificate is accepted.
		trust.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		// A plain connect first waits until the SSL port listens, before the TLS socket is made.
		open(SSL).close();
		JDBCClient client = new JDBCClient(context.getSocketFactory().createSocket("localhost", SSL));
		assertEquals(1, client.connect("jdbc:h2:mem:ssl").status);
		assertEquals(Arrays.asList("3"), client.query("select 1 + 2"));
	}

	@Test
	public void forceCloseConnectionHandsTheSessionBack() throws Exception {
		// The processor is driven without any socket. forceCloseConnection must hand its session
		// back, so a new raw client gets the same number.
		MessageProcessorJDBC processor = new MessageProcessorJDBC(server);
		byte[] connect = frame(CONNECTION, 1, 0, 0, 0, connectFields("jdbc:h2:mem:force"));
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		processor.processMessage(new BufferedInputStream(new ByteArrayInputStream(connect)), reply);
		int number = Reply.read(new ByteArrayInputStream(reply.toByteArray())).objectId;
		assertNotNull(server.connectionPools.findSession(number));
		processor.forceCloseConnection();
		assertNull(server.connectionPools.findSession(number));
		assertEquals(number, new JDBCClient(RAW).connect("jdbc:h2:mem:force").objectId);
	}

	@Test
	public void shutDownFreesThePort() throws Exception {
		// This listener has no definition node and uses port 21154, outside those in the
		// configuration.
		Listener listener = new Listener("Stop", server, 21154, new MessagePipeClassFactoryRaw(), new MessageProcessorClassFactoryJDBC(), null);
		listener.startUp();
		open(21154).close();
		try {
			listener.shutDown();
		} catch (ConnectException e) {
			// the listener stopped on the first connection already, as the server's shutdown hook allows
		}
		// The port may take a moment to free, so binding is retried up to 51 times, 100 ms apart.
		for (int i = 0;; i++) {
			try {
				new ServerSocket(21154).close();
				break;
			} catch (BindException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}
}
