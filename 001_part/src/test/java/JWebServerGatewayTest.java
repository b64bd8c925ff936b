/*
 * Tests a servlet gateway run inside an embedded Jetty, which the tests expect to relay JDBC
 * bridge frames posted over HTTP to a UniversalServer and to answer GET with a status page.
 * startUniversalServer runs once for the class and starts that server. Each test then calls
 * startGateway with the server port and a logging flag, and stopGateway stops that Jetty after the
 * test. post and statusPage are the only ways the tests reach the servlet.
 */
import static com.zallevia.universalserver.JDBCClient.*;
import static org.junit.Assert.*;

import com.zallevia.universalserver.JDBCClient.Reply;
import com.zallevia.universalserver.UniversalServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gateway in an embedded Jetty, relaying to a UniversalServer started from src/test/resources/GatewayTest.xml (port 21160).
 */
public class JWebServerGatewayTest {
	/**
	 * The log file is relative to the working directory. The logging test seeds it and expects a
	 * fresh load to replace its content.
	 */
	static final File LOG = new File("JWebServerGateway.txt");
	Server jetty;
	String url;

	@BeforeClass
	public static void startUniversalServer() throws Exception {
		new UniversalServer("src/test/resources/GatewayTest.xml").startUp();
		// open retries up to 100 times, 100 ms apart, so no test runs before the listener on 21160
		// accepts connections.
		open(21160).close();
	}

	void startGateway(String port, String logging) throws Exception {
		// Port 0 lets Jetty pick a free port. Once Jetty has started, the chosen port is read back
		// from the first connector to build url.
		jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(JWebServerGateway.class, "/JWebServerGateway");
		holder.setInitParameter("serverName", "127.0.0.1");
		holder.setInitParameter("serverPort", port);
		holder.setInitParameter("logging", logging);
		// A positive init order makes the servlet initialise when Jetty starts, not on the first
		// request.
		holder.setInitOrder(1);
		jetty.setHandler(context);
		jetty.start();
		url = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/JWebServerGateway";
	}

	@After
	public void stopGateway() throws Exception {
		jetty.stop();
	}

	InputStream post(byte[] frame) throws Exception {
		// setDoOutput turns the request into a POST whose body is the raw frame. getInputStream
		// sends it and returns the reply body for Reply.read.
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(frame);
		return http.getInputStream();
	}

	String statusPage() throws Exception {
		return new String(new URL(url).openStream().readAllBytes());
	}

	@Test
	public void getShowsTheStatusPage() throws Exception {
		startGateway("21160", "0");
		String page = statusPage();
		// The expected content of the page for a gateway that has had no POST yet.
		for (String part : new String[] {"Version:1.8", "Gateway started at:", "Last gateway request at:<None>",
				"Client messages processed:0", "Exception count:0", "Expecting server on machine:127.0.0.1, port:21160"}) {
			assertTrue(part, page.contains(part));
		}
	}

	@Test
	public void postRelaysJdbcMessages() throws Exception {
		startGateway("21160", "0");
		// The connect frame carries connection 0. The reply's objectId is the session number that
		// the statement frame then sends.
		Reply connect = Reply.read(post(frame(CONNECTION, 1, 0, 0, 0, connectFields("jdbc:h2:mem:gateway"))));
		assertEquals(1, connect.status);
		Reply query = Reply.read(post(frame(STATEMENT, 1, connect.objectId, 1, 0, options(0, 0, 0, 1, "select 7 as seven, 'x' as letter"))));
		assertEquals(1, query.status);
		// -1 in the first field marks a result set reply. The next fields are the column count,
		// then each column name followed by 0, then a data marker.
		assertEquals(-1, query.number(0));
		assertEquals(java.util.Arrays.asList("2", "SEVEN", "0", "LETTER", "0", "data"), query.texts().subList(1, 7));
		// The two POSTs above are the two messages counted.
		assertTrue(statusPage().contains("Client messages processed:2"));
	}

	@Test
	public void postWithNoServerAnswersTheErrorFrame() throws Exception {
		// No server listens on 21169, so the reply must be the gateway's own error frame.
		startGateway("21169", "0");
		byte[] reply = post(frame(CONNECTION, 1, 0, 0, 0, connectFields("jdbc:h2:mem:none"))).readAllBytes();
		String text = "Context:Getting server connection for server:127.0.0.1, port:21169 Exception:java.net.ConnectException";
		// These checks read only low bytes, so they hold only while the reply stays under 256
		// bytes. Byte 3 is the message count and byte 7 the frame length without the count. Byte
		// 27 is the status, and the error text starts at byte 44 with its length at byte 41.
		assertEquals(1, reply[3]);
		assertEquals(reply.length - 4, reply[7] & 255);
		assertEquals(0, reply[4 + 23]);
		assertEquals(reply.length - 44, reply[4 + 37] & 255);
		assertTrue(new String(reply, 44, reply.length - 44).startsWith(text));
		String page = statusPage();
		assertTrue(page.contains("Exception count:1"));
		assertTrue(page.contains("Last exception:" + text));
	}

	@Test
	public void loggingStartsAFreshFileEachLoad() throws Exception {
		// The seed line uses the log's CRLF line ending.
		Files.write(LOG.toPath(), "from an earlier load\r\n".getBytes());
		startGateway("21160", "1");
		statusPage();
		post(frame(CONNECTION, 1, 0, 0, 0, connectFields("jdbc:h2:mem:logged"))).readAllBytes();
		String log = new String(Files.readAllBytes(LOG.toPath()));
		assertFalse(log.contains("from an earlier load"));
		assertTrue(log.contains("Loaded\r\n"));
		assertTrue(log.contains("Read client msg length. Msg size is:"));
		assertTrue(log.contains("Sent response to client"));
		// No NUL characters may reach the log.
		assertFalse(log.contains("\0"));
	}
}
