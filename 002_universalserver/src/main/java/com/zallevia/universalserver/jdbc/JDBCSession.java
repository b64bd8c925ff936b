/*
 * Wraps one pooled Connection and keeps the statements and result sets opened on it in two
 * ObjectArray tables, keyed by caller-chosen numbers. Statements come from findOrCreateStatement,
 * prepareStatement or prepareCall, and result sets are registered through createResultSet along
 * with the Statement that produced them. closeStatement first closes the result sets made by its
 * statement. close() clears every result set and then every statement, then restores the pool's
 * default isolation and auto-commit so the connection can go back to the pool.
 */
package com.zallevia.universalserver.jdbc;

import com.zallevia.universalserver.util.ObjectArray;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

//=========================================================
/** JDBCSession holds a pooled connection together with the statements and resultsets opened on it.
* <p>Statements and resultsets are kept by number; that number is the index used to access them.</p>
*/

public class JDBCSession {
	/**
	 * Assigned outside the constructor; close() and every create method dereference it, so it must
	 * be set before any of them is called.
	 */
	public Connection con;

	/**
	 * Supplies defaultTransactionSetting, which close() restores on the connection.
	 */
	private ConnectionPool parentPool;

	/**
	 * A null slot is treated as a free number by every find and close method.
	 */
	private ObjectArray statements;
	private ObjectArray resultSets;
	static final int STAT_FREE = 0;
	static final int STAT_INUSE = 1;
	/**
	 * Starts as STAT_FREE; the two constants above are the only values the shown code defines for
	 * it.
	 */
	int status = STAT_FREE;
	int connectionNumber;
	String user;	// for reference
	String password;	// for reference
	/**
	 * Each Created counter is bumped in a create or prepare method and each Closed counter in the
	 * matching close method.
	 */
	public int statementsCreated;
	public int statementsClosed;
	public int resultSetsCreated;
	public int resultSetsClosed;
	/**
	 * When true, close() turns auto-commit back on and clears this flag.
	 */
	public boolean manualCommitOn;
	//=========================================================
	
	JDBCSession(ConnectionPool poolParent) {
		statements = new ObjectArray();
		resultSets = new ObjectArray();
		password = "";
		user = "";
		manualCommitOn = false;
		parentPool = poolParent;
	} // JDBCSession()

	//=========================================================
	public void close() throws SQLException {
		int i;
		int imax;
		
		// Close any open resultsets on this connection
		imax = resultSets.highestIndex();
		// A negative highest index is taken as an empty table and skips the sweep.
		if (imax >= 0) {
			for (i = 0; i <= imax ;i++) {
				JDBCResultSet rs = (JDBCResultSet)resultSets.getObject(i);
				if (rs != null) {
					closeResultSet(i);
					}
				} // for
			} // if
			
		// Close any open Statements on this connection
		imax = statements.highestIndex();
		if (imax >=0) {
			for (i = 0; i <= imax ;i++) {
				JDBCStatement stmt = (JDBCStatement)statements.getObject(i);
				if (stmt != null) {
					closeStatement(i);
					}
				} // for
			} // if
			
		// Set transaction reset to default
		if (con.getTransactionIsolation() != parentPool.defaultTransactionSetting)
			con.setTransactionIsolation(parentPool.defaultTransactionSetting);

		if (manualCommitOn) {
			con.setAutoCommit(true);
			manualCommitOn = false;
			}
			
		return;
	} // close()
		
	//=========================================================
	public JDBCStatement findStatement(int statementNumber, boolean bNullOnNotFound) throws SQLException {
		Object stat = statements.getObject(statementNumber);
		// With bNullOnNotFound true a missing number returns null; with false it throws
		// SQLException.
		if (!bNullOnNotFound) {
			if (stat == null) {
				throw new SQLException("Cannot find statement number:" + statementNumber);
				}
			}
		return (JDBCStatement)stat;
	} // findStatement()

	//=========================================================
	/** check if statement already exists, if not create it
	 */
	public JDBCStatement findOrCreateStatement(int statementNumber, StatementOptions options) throws SQLException {
		// An existing statement is returned as is, and the options passed in are not applied to
		// it.
		JDBCStatement stmt = findStatement(statementNumber, true);
		if (stmt != null) {
			// found the statement, so return it
			return stmt;
			}
		// create a new statement
		JDBCStatement s = null;
		Statement st = null;
		// Zero in both fields means no cursor settings were given. The JDBC ResultSet constants
		// are non-zero (for example TYPE_SCROLL_INSENSITIVE 1004 with CONCUR_READ_ONLY 1007), so
		// these calls take the two-argument form.
		if (options.cursorConcurrency == 0 && options.cursorType== 0) {
			st = con.createStatement();
			}
		else {
			st = con.createStatement(options.cursorType, options.cursorConcurrency);
			}
		s = new JDBCStatement(st);
		statementsCreated++;
		statements.setObjectAt(statementNumber, s);
		return s;
		} // findOrCreate statement()

	//=========================================================
	public void closeStatement(int statementNumber) throws SQLException {
		JDBCStatement stmt;
		
		stmt = findStatement(statementNumber, true);
		// Closing a number that holds nothing is a no-op.
		if (stmt == null) return;
		
		// close any open resultsets against this statement, just in case
		int i;
		int imax = resultSets.highestIndex();
			if (imax >= 0) {
				for (i = 0; i <= imax ;i++) {
					JDBCResultSet rs = (JDBCResultSet)resultSets.getObject(i);
					// Result sets are matched by identity of the underlying Statement, not by
					// statement number.
					if (rs != null && rs.statement == stmt.statement) {
						closeResultSet(i);
						}
					} // for
				} // if
				
		// If this close throws, the slot stays filled and statementsClosed is not incremented.
		stmt.statement.close();
		statementsClosed++;
		statements.destroyObject(statementNumber);
		return;
		} // closeStatement()

	//=========================================================
	public void closeResultSet(int resultSetNumber) throws SQLException {
		JDBCResultSet rs;

		rs = findResultSet(resultSetNumber, true);
		if (rs == null) return;

		// Errors from closing are swallowed so the slot is still freed and counted, even when the
		// driver already closed the result set.
		try {
			rs.resultSet.close();
			}
		catch (SQLException sqe) {
			// ignore if already closed e.g.
			}
		resultSetsClosed++;
		resultSets.destroyObject(resultSetNumber);
		return;
		} // closeResultSet()
		
	//=========================================================
	public void prepareStatement(int statementNumber,
							String sql, int resultSetType, int resultSetConcurrency) 
							throws SQLException {
		PreparedStatement pStmt = null;
	
		// Zero type and concurrency select the driver defaults, as in findOrCreateStatement.
		if (resultSetType == 0 && resultSetConcurrency == 0) {
			pStmt = con.prepareStatement(sql);
			}
		else {
			pStmt = con.prepareStatement(sql, resultSetType, resultSetConcurrency);
			}
		statementsCreated++;
		statements.setObjectAt(statementNumber, new JDBCStatement(pStmt));
		} // prepareStatement()

	//=========================================================
	public void prepareCall(int statementNumber,
							String sql, int resultSetType, int resultSetConcurrency) 
							throws SQLException {
		CallableStatement pStmt = null;
	
		if (resultSetType == 0 && resultSetConcurrency == 0) {
			pStmt = con.prepareCall(sql);
			}
		else {
			pStmt = con.prepareCall(sql, resultSetType, resultSetConcurrency);
			}
		statementsCreated++;
		statements.setObjectAt(statementNumber, new JDBCCallableStatement(pStmt));
		} // prepareCall()


	//=========================================================
	public JDBCResultSet createResultSet(Statement statement, ResultSet rs, int resultSetNumber, int maxRows) throws SQLException {
		// The producing Statement is kept in the wrapper so closeStatement can find and close this
		// result set.
		JDBCResultSet jdbcRS = new JDBCResultSet(statement, rs, maxRows);
		resultSets.setObjectAt(resultSetNumber, jdbcRS);
		resultSetsCreated++;
		return jdbcRS;
		} // createResultSet()

	//=========================================================
	public JDBCResultSet findResultSet(int resultSetNumber, boolean bNullOnNotFound) throws SQLException {
		Object rs = resultSets.getObject(resultSetNumber);
		if (rs == null) {
			if (!bNullOnNotFound) {
				throw new SQLException("Cannot find resultset number:" + resultSetNumber);
				}
			}
		return (JDBCResultSet)rs;
		} // findResultSet()

	//=========================================================
	// END JDBCSession
	//=========================================================
	} // JDBCSession class
