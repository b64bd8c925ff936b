package com.zallevia.universalserver.jdbc;

import java.sql.Statement;

//=========================================================
/** Used to wrap a JDBC Statement
 */


public class JDBCStatement {
	/**
	 * closeStatement compares this reference by identity to find the result sets it produced.
	 */
	public Statement statement;
	JDBCStatement(Statement stmt) {
		statement = stmt;
		return;
		}
	}
