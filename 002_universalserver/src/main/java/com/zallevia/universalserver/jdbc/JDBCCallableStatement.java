package com.zallevia.universalserver.jdbc;

import com.zallevia.universalserver.util.ObjectArray;

import java.sql.CallableStatement;

//=========================================================
/** Used to wrap a JDBC CallableStatement and the types of its registered out parameters
 */

public class JDBCCallableStatement extends JDBCStatement {
	/**
	 * Integer(type) of each out parameter, kept in the slot of its position.
	 */
	public ObjectArray outParams = new ObjectArray();

	JDBCCallableStatement(CallableStatement stmt) {
		super(stmt);
		}

	public void registerOutParam(int pos, int type, int scale) {
		outParams.setObjectAt(pos, Integer.valueOf(type));
		}
	}
