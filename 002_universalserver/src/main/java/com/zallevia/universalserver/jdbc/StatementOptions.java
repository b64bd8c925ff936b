/*
 * Carries the SQL text and cursor, fetch, row-limit and timeout settings for one statement
 * request.
 */
package com.zallevia.universalserver.jdbc;

public class StatementOptions {
	public String sql;
	public int resultSetId;
	public int cursorType;
	public int cursorConcurrency;
	public int fetchSize;
	public int maxRows;
	public int queryTimeout;
}
