package com.zallevia.universalserver.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

//=========================================================
/** The sessions opened on one database URL.
 * <p>A free session is handed out again to the same user and password; otherwise a new connection is made.</p>
 */

public class ConnectionPool {
	/**
	 * Isolation of the pool's first connection. JDBCSession.close() restores it.
	 */
	public int defaultTransactionSetting;
	String url;
	ArrayList<JDBCSession> sessions = new ArrayList<JDBCSession>();

	ConnectionPool(String databaseURL) {
		url = databaseURL;
		}

	//=========================================================
	JDBCSession getSession(String user, String password) throws SQLException {
		for (JDBCSession session : sessions) {
			if (session.status == JDBCSession.STAT_FREE
					&& session.user.equals(user) && session.password.equals(password)) {
				return session;
				}
			} // for
		JDBCSession session = new JDBCSession(this);
		session.con = DriverManager.getConnection(url, user, password);
		if (sessions.isEmpty()) {
			defaultTransactionSetting = session.con.getTransactionIsolation();
			}
		session.user = user;
		session.password = password;
		sessions.add(session);
		return session;
		} // getSession()
	} // class ConnectionPool
