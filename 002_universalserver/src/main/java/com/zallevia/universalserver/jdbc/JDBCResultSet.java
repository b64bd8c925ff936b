package com.zallevia.universalserver.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

//=========================================================
/** Used to wrap a JDBC ResultSet together with the Statement that produced it and its fetch state
 */

public class JDBCResultSet {
	public Statement statement;
	public ResultSet resultSet;
	public ResultSetMetaData resultSetMetaData;
	public int fetchSize;
	/**
	 * True until the first fetch.
	 */
	public boolean firstFetch = true;
	/**
	 * Set by the first fetch in a direction other than forward.
	 */
	public boolean scrollingResultSet = false;

	JDBCResultSet(Statement stmt, ResultSet rs, int rowsPerFetch) throws SQLException {
		statement = stmt;
		resultSet = rs;
		resultSetMetaData = rs.getMetaData();
		fetchSize = rowsPerFetch;
		}
	}
