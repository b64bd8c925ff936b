package com.zallevia.universalserver.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;

//=========================================================
/** The server's connection pools, one per database URL.
 * <p>Every session gets a connection number, unique across the pools, that the clients use to address it.</p>
 */

public class ConnectionPools {
	private ArrayList<ConnectionPool> pools = new ArrayList<ConnectionPool>();
	private int sessionsMade;

	//=========================================================
	/** hands out a session of the URL's pool to this user and returns its connection number
	 */
	public synchronized int getConnection(String url, String user, String password) throws SQLException {
		ConnectionPool pool = null;
		for (ConnectionPool p : pools) {
			if (p.url.equals(url)) pool = p;
			}
		if (pool == null) {
			pool = new ConnectionPool(url);
			pools.add(pool);
			}
		JDBCSession session = pool.getSession(user, password);
		if (session.connectionNumber == 0) {
			session.connectionNumber = ++sessionsMade;
			}
		session.status = JDBCSession.STAT_INUSE;
		return session.connectionNumber;
		} // getConnection()

	//=========================================================
	/** the session in use under this number, else null
	 */
	public synchronized JDBCSession findSession(int connectionNumber) {
		for (ConnectionPool pool : pools) {
			for (JDBCSession session : pool.sessions) {
				if (session.connectionNumber == connectionNumber && session.status == JDBCSession.STAT_INUSE) {
					return session;
					}
				} // for
			} // for
		return null;
		} // findSession()

	//=========================================================
	/** closes what the session holds open and hands it back to its pool
	 */
	public synchronized void closeConnection(int connectionNumber) throws SQLException {
		JDBCSession session = findSession(connectionNumber);
		if (session == null) {
			throw new SQLException("Cannot find session number:" + connectionNumber);
			}
		session.close();
		session.status = JDBCSession.STAT_FREE;
		} // closeConnection()

	//=========================================================
	public synchronized void describePools(OutputStream os) throws IOException {
		for (ConnectionPool pool : pools) {
			os.write(("<h4>" + pool.url + "</h4><table border='1'><tr><th>Number</th><th>User</th><th>Status</th>"
				+ "<th>Statements created</th><th>Statements closed</th>"
				+ "<th>Result sets created</th><th>Result sets closed</th></tr>").getBytes());
			for (JDBCSession session : pool.sessions) {
				os.write(("<tr><td>" + session.connectionNumber + "</td><td>" + session.user + "</td><td>"
					+ (session.status == JDBCSession.STAT_INUSE ? "in use" : "free") + "</td><td>"
					+ session.statementsCreated + "</td><td>" + session.statementsClosed + "</td><td>"
					+ session.resultSetsCreated + "</td><td>" + session.resultSetsClosed + "</td></tr>").getBytes());
				} // for
			os.write("</table>".getBytes());
			} // for
		} // describePools()
	} // class ConnectionPools
