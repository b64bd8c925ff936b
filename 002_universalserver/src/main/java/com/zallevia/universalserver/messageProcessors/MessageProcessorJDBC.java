/*
 * Serves a JDBC-style remote database protocol. Each processMessage call reads one request from
 * the stream and routes it by object type (connection, statement, result set, result set metadata
 * or database metadata) and by method to a handler. Each handler reads the request fields in a
 * fixed order and appends reply fields in a fixed order. Connections, sessions, statements and
 * result sets live in server.connectionPools and are found by the IDs in the request, so a client
 * must connect before it prepares or executes a statement, and must execute before it fetches. A
 * SQLException becomes a status-0 reply that carries the exception text; otherwise the status is
 * 1.
 */
package com.zallevia.universalserver.messageProcessors;

import com.zallevia.universalserver.UniversalServer;
import com.zallevia.universalserver.jdbc.JDBCCallableStatement;
import com.zallevia.universalserver.jdbc.JDBCResultSet;
import com.zallevia.universalserver.jdbc.JDBCSession;
import com.zallevia.universalserver.jdbc.JDBCStatement;
import com.zallevia.universalserver.jdbc.StatementOptions;
import com.zallevia.universalserver.util.Log;
import com.zallevia.universalserver.util.ObjectArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * State kept between processMessage calls: the connection opened by the last CONNECT request and
 * the transport type of the most recent message.
 */
public class MessageProcessorJDBC  extends MessageProcessor {
  /**
   * Set from every incoming message before it is handled; needsSocketClose only looks at this
   * latest value.
   */
  int lastProtocolType;
  /**
   * Holds -1 when no connection is recorded. CONNECT sets it and forceCloseConnection resets it; a
   * CLOSE request closes the ID named in the message and leaves this field as it is.
   */
  int connectionNumber;
  
  static final boolean rsDebug=false;
  
  /**
   * Stores the server whose connectionPools every handler uses, and starts with no connection
   * recorded.
   */
  public MessageProcessorJDBC(UniversalServer server){
  	this.server=server;
  	connectionNumber=-1;
  }
  
  public boolean messageSizeIsPrefix() {return(true);}

	/**
	 * Reports on the last processed message only, so it must be asked after processMessage returns
	 * and before the next message is read.
	 */
	public boolean needsSocketClose(){
		return lastProtocolType==3;
	}
	
	/**
	 * Closes only the connection opened by this processor's own CONNECT. The reset to -1 makes a
	 * second call do nothing. A SQLException is rethrown as an IOException carrying the same
	 * message, so callers that only handle I/O failures still see it.
	 */
	public void forceCloseConnection() throws IOException {
		try{
			if (connectionNumber>=0) {
				server.connectionPools.closeConnection(connectionNumber);
				connectionNumber=-1;
			}
		} catch (SQLException ex) {throw new IOException(ex.getMessage());}
	}
	
  /**
   * Reads exactly eight fields so that the message cursor ends past the connect block. The third,
   * fourth and fifth fields are decoded with the platform charset, and the pool returns the
   * connection number that becomes the reply's object ID.
   */
  private int connect(JDBCMessage message)
		throws SQLException,IOException
	{
		//only the URL, user name and password fields are used, the rest are skipped
		message.readNextField();
		message.readNextField();
		String databaseURL=new String(message.readNextField());
		String userName=new String(message.readNextField());
		String password=new String(message.readNextField());
		message.readNextField();
		message.readNextField();
		message.readNextField();
				
		return server.connectionPools.getConnection
			(databaseURL,userName,password);
  }
  
  /**
   * Turns an unknown session ID into a SQLException, so processMessage answers with a status-0
   * reply instead of failing on a null session.
   */
  public JDBCSession findSession(int sessionId)
  	throws SQLException
  {
  	JDBCSession session=server.connectionPools.findSession(sessionId);
  	if (session==null)
  		throw new SQLException("Cannot find session number:"+sessionId);
  	return session;
  }
  
  /**
   * Appends the value as 4 big-endian bytes. For example, 258 becomes 00 00 01 02 and -1 becomes
   * FF FF FF FF, because the byte cast keeps only the low 8 bits of each shifted value.
   */
  private void sendIntBinary(int value,JDBCMessage message)
  	throws IOException
  {
			byte[] rowcount=new byte[4];
			rowcount[0]=(byte)((value&0xFF000000)>>24);
			rowcount[1]=(byte)((value&0x00FF0000)>>16);
			rowcount[2]=(byte)((value&0x0000FF00)>>8);
			rowcount[3]=(byte)((value&0x000000FF)>>0);
			message.appendField(rowcount);  			
  }
  
  /**
   * An update count of -1 is the signal that result set metadata follows in the same reply.
   */
  private void sendRowCount(int value,JDBCMessage message)
  	throws IOException
  {
    sendIntBinary(value,message);
  }
  
  /**
   * Layout: the column count, then a name and scale for each column, then a literal "data" field.
   * A 2-column result therefore adds 1 + 2*2 + 1 = 6 fields.
   */
  private void sendResultSetMeta(ResultSetMetaData rsMeta,JDBCMessage message)
  	throws IOException,SQLException
  {
    	int cols=rsMeta.getColumnCount();
      message.appendField(cols);
      for (int i=0;i<cols;i++) {
        message.appendField(rsMeta.getColumnName(i+1));
        int scale=rsMeta.getScale(i+1);
        // A driver may report a negative scale; it is clamped so the client always receives 0 or
        // more.
        if (scale<0) scale=0;
        message.appendField(scale);
      }
      message.appendField("data");
  }
	
 
  
  /**
   * Returns true when the method is handled here. It returns false for an unknown method, which
   * processMessage turns into an error reply.
   */
  private boolean connectionMessage(JDBCMessage message,JDBCMessage reply
  	,int method)
  	throws IOException,SQLException
  {
		// CONNECT and CLOSE are handled before the session lookup: CONNECT creates the connection,
		// and CLOSE works from the connection ID alone.
		if (method==JDBCMessage.METHOD_CONN_CONNECT){
    	connectionNumber=connect(message);
     	reply.setObjectId(connectionNumber);
    	return true;
  	}
  	
  	if (method==JDBCMessage.METHOD_CONN_CLOSE){
    	server.connectionPools.closeConnection(message.getConnectionID());
    	return true;
  	}
  	
  	// Every other connection method needs an open session; a missing one throws here, and nothing
  	// from the request is read.
  	JDBCSession session=findSession(message.getConnectionID());
  	if (method==JDBCMessage.METHOD_CONN_CLOSE_ALL_STATEMENTS){
  		session.close();
  		return true;
  	}
  	
  	if (method==JDBCMessage.METHOD_CONN_AUTOCOMMIT){
  		byte[] value=message.readNextField();
  		// Only the ASCII character '1' means true; any other first byte turns autocommit off and
  		// manual commit on.
  		boolean autoCommit=value[0]=='1';
			session.con.setAutoCommit(autoCommit);
			session.manualCommitOn=!autoCommit;
  		return true;
  	}
  	
  	if (method==JDBCMessage.METHOD_CONN_COMMIT){
  		session.con.commit();
  		return true;
  	}
  	
  	if (method==JDBCMessage.METHOD_CONN_ROLLBACK){
  		session.con.rollback();
  		return true;
  	}
  	
  	if (method==JDBCMessage.METHOD_CONN_ISOLATION){
  		byte[] value=message.readNextField(); 
  		// Unlike the '1' flags, the level is the raw byte value, not an ASCII digit: a byte of 2
  		// selects Connection.TRANSACTION_READ_COMMITTED, while the character '2' (value 50) would
  		// not.
  		session.con.setTransactionIsolation(value[0]);
  		return true;
  	}
  	
  	if (method==JDBCMessage.METHOD_CONN_READONLY){
  		byte[] value=message.readNextField();
  		session.con.setReadOnly(value[0]=='1');
  		return true;
  	}
  	
  	if (method==JDBCMessage.METHOD_CONN_SET_CATALOG){
  		byte[] value=message.readNextField();
  		session.con.setCatalog(new String(value));
  		return true;
  	}
  	
  	if (method==JDBCMessage.METHOD_CONN_GET_CATALOG){
  		reply.appendField(session.con.getCatalog());
  		return true;
  	}
  	
  	if (method==JDBCMessage.METHOD_CONN_NATIVESQL){
  		byte[] stmt=message.readNextField();
  		reply.appendField(session.con.nativeSQL(new String(stmt)));
  		return true;
  	}
  	
  	return false;
  }
  
  /**
   * Always consumes exactly ten fields, in order, so the next read lands on what follows the
   * options. The switch maps each position to an option; positions 0, 3 and 4 are read and
   * discarded. Numeric options are decimal text, and text that is not a number throws
   * NumberFormatException. Position 9, the SQL text, comes last.
   */
  private StatementOptions getStatementOptions(JDBCMessage message)
  	throws IOException
  {
  	StatementOptions ret=new StatementOptions();
  	for (int i=0;i<10;i++)
  		switch (i) {
  			case 9:
  				ret.sql=new String(message.readNextField());
  				break;
  			case 1:
  				ret.maxRows=Integer.parseInt
  					(new String(message.readNextField()));
  				break;
  			case 5:
  				ret.fetchSize=Integer.parseInt
  					(new String(message.readNextField()));
  				break;
  			case 2:
  				ret.queryTimeout=Integer.parseInt
  					(new String(message.readNextField()));
  				break;
  			case 6:
  				ret.cursorType=Integer.parseInt
  					(new String(message.readNextField()));
  				break;
  			case 7:
  				ret.cursorConcurrency=Integer.parseInt
						(new String(message.readNextField()));
					break;
  			case 8:
					ret.resultSetId=Integer.parseInt
						(new String(message.readNextField()));
					break;
				
  			default:message.readNextField();
  				break;
  		}
  	return ret;
  }
  
  /**
   * The exact four bytes "null" stand for a Java null, so a client can leave a catalog, schema or
   * pattern unset. Any other bytes are decoded with the platform charset.
   */
  private String metaParam(JDBCMessage message)
  	throws IOException
  {
  	byte bnull[]=message.readNextField();
  	if (bnull!=null&&bnull.length==4&&bnull[0]=='n'&&
  		bnull[1]=='u'&&bnull[2]=='l'&&bnull[3]=='l') return null;
  	return new String(bnull);
  }
  
  /**
   * A missing field yields 0; otherwise the field is parsed as a decimal integer, for example "2"
   * gives 2.
   */
  private int metaParamInt(JDBCMessage message)
  	throws IOException
  {
  	byte bnull[]=message.readNextField();
  	if (bnull==null) return 0;
  	return Integer.parseInt(new String(bnull));
  }
  
  /**
   * True only when the field begins with the lowercase letters "true": "true" and "trueX" give
   * true, while "TRUE", "1" and a missing field give false.
   */
  private boolean metaParamBoolean(JDBCMessage message)
  	throws IOException
  {
  	byte bnull[]=message.readNextField();
  	if (bnull==null||bnull.length<4) return false;
  	return bnull[0]=='t'&&bnull[1]=='r'&&bnull[2]=='u'&&bnull[3]=='e';
  }
  
  /**
   * The sql argument holds the name of a DatabaseMetaData method. The matching branch reads that
   * method's arguments from the message in parameter order and calls it. Methods without arguments
   * still read one field, so that every request carries at least one argument field. A name that
   * matches no branch leaves ret null and raises a SQLException.
   */
  private ResultSet getDatabaseMeta(JDBCMessage message
  	,Connection con,String sql)
  	throws SQLException,IOException
  {
  	ResultSet ret=null;
  	DatabaseMetaData dmd=con.getMetaData();
  			
  	if (sql.equals("getTables")) {
  		String catalog=metaParam(message);
  		String schemaPattern=metaParam(message);
  		String tableNamePattern=metaParam(message);
  		String typesStr=metaParam(message);
  		// The types filter is a comma-separated list with whitespace trimmed: "TABLE, VIEW"
  		// becomes {"TABLE","VIEW"}, and the text "null" passes a null array, which JDBC treats as
  		// all table types.
  		String[] types=null;
  		if (typesStr!=null){
  			ArrayList tArr=new ArrayList();
  			StringTokenizer st=new StringTokenizer(typesStr,",");
  			while (st.hasMoreTokens()) tArr.add(st.nextToken().trim());
  			types=new String[tArr.size()];
  			for (int i=0;i<tArr.size();i++)
  				types[i]=(String)tArr.get(i);
  		}
  		ret=dmd.getTables(catalog,schemaPattern,tableNamePattern,
  			types);
  	}
  	
  	if (sql.equals("getColumns")){
  		String catalog=metaParam(message);
  		String schemaPattern=metaParam(message);
  		String tableName=metaParam(message);
  		String columnNamePattern=metaParam(message);
  		ret=dmd.getColumns(catalog,schemaPattern,tableName,
  			columnNamePattern);
  	}
  	
  	if (sql.equals("getBestRowIdentifier")){
  		String catalog=metaParam(message);
  		String schemaPattern=metaParam(message);
  		String tableName=metaParam(message);
  		int scope=metaParamInt(message);
  		boolean nullable=metaParamBoolean(message);
  		ret=dmd.getBestRowIdentifier(catalog,schemaPattern,tableName,
  			scope,nullable);
  	}
  	
  	
  	if (sql.equals("getCatalogs")) {
  		// Consumes the placeholder field so the message stays aligned; its value is ignored.
  		metaParam(message);
  		ret=dmd.getCatalogs();
  	}
  	
  	if (sql.equals("getColumnPrivileges")){
  		String catalog=metaParam(message);
  		String schema=metaParam(message);
  		String table=metaParam(message);
  		String columnNamePattern=metaParam(message);
  		ret=dmd.getColumnPrivileges(catalog,schema,table,
  			columnNamePattern);
  	}
  	
  	if (sql.equals("getCrossReference")){
  		String primaryCatalog=metaParam(message);
  		String primarySchema=metaParam(message);
  		String primaryTable=metaParam(message);
  		String foreignCatalog=metaParam(message);
  		String foreignSchema=metaParam(message);
  		String foreignTable=metaParam(message);
  		ret=dmd.getCrossReference(primaryCatalog,primarySchema,primaryTable,
  			foreignCatalog,foreignSchema,foreignTable);
  	}
  	
  	if (sql.equals("getExportedKeys")){
  		String catalog=metaParam(message);
  		String schema=metaParam(message);
  		String table=metaParam(message);
  		ret=dmd.getExportedKeys(catalog,schema,table);
  	}
  
  	if (sql.equals("getImportedKeys")){
  		String catalog=metaParam(message);
  		String schema=metaParam(message);
  		String table=metaParam(message);
  		ret=dmd.getImportedKeys(catalog,schema,table);
  	}
  	
  	if (sql.equals("getIndexInfo")){
  		String catalog=metaParam(message);
  		String schema=metaParam(message);
  		String table=metaParam(message);
  		boolean unique=metaParamBoolean(message);
  		boolean approximate=metaParamBoolean(message);
  		ret=dmd.getIndexInfo(catalog,schema,table
  			,unique,approximate);
  	}
  	
  	if (sql.equals("getPrimaryKeys")){
  		String catalog=metaParam(message);
  		String schema=metaParam(message);
  		String table=metaParam(message);
  		ret=dmd.getPrimaryKeys(catalog,schema,table);
  	}
  	
  	if (sql.equals("getProcedureColumns")){
  		String catalog=metaParam(message);
  		String schemaPattern=metaParam(message);
  		String procedureNamePattern=metaParam(message);
  		String columnNamePattern=metaParam(message);
  		
  		ret=dmd.getProcedureColumns(catalog,
  			schemaPattern,procedureNamePattern,
  			columnNamePattern);
  	}
  	
  	if (sql.equals("getProcedures")){
  		String catalog=metaParam(message);
  		String schemaPattern=metaParam(message);
  		String procedureNamePattern=metaParam(message);
  		
  		ret=dmd.getProcedures(catalog,
  			schemaPattern,procedureNamePattern);
  	}
  	
  	if (sql.equals("getSchemas")){
  		metaParam(message);
  		ret=dmd.getSchemas();
  	}
  	
  	if (sql.equals("getTablePrivileges")){
  		String catalog=metaParam(message);
  		String schemaPattern=metaParam(message);
  		String tableNamePattern=metaParam(message);
  		ret=dmd.getTablePrivileges(catalog,schemaPattern
  			,tableNamePattern);
  	}
  	
  	if (sql.equals("getTableTypes")){
  		metaParam(message);
  		ret=dmd.getTableTypes();
  	}
  	
  	if (sql.equals("getTypeInfo")){
  		metaParam(message);
  		ret=dmd.getTypeInfo();
  	}
  	
  	if (sql.equals("getVersionColumns")){
  		String catalog=metaParam(message);
  		String schemaPattern=metaParam(message);
  		String tableNamePattern=metaParam(message);
  		
  		ret=dmd.getVersionColumns(catalog,
  			schemaPattern,tableNamePattern);
  	}
  	
  	// A null result here means the name matched none of the branches above.
  	if (ret==null)
  		throw new SQLException("Unknown database meta request:"+sql);
  	return ret;
  }
  
  
  /**
   * Reads parameter entries, each a 7-byte descriptor field followed by a value field. It returns
   * true when a descriptor starts with byte 255, in which case no value field is read. It returns
   * false when the call-type byte is 'c', in which case the value field has already been consumed.
   * The batch handler relies on this difference to tell the end of one parameter set from the end
   * of the whole batch.
   */
  private boolean setParamValues(JDBCStatement statement,JDBCMessage message)
  	throws SQLException,IOException
  {
  	boolean ret=false;
  	PreparedStatement pStatement=(PreparedStatement)statement.statement;
  	while (true) {
  		byte[] paramType=message.readNextField();
	  		
  		// The 255 marker is tested before any other descriptor byte is decoded, so a terminator
  		// descriptor may be as short as one byte.
  		if (paramType[0]==(byte)255) {
  			ret=true;
  			break;
  		}
  		
  		int pos,type;
  		// The parameter index comes from bytes 0 and 1, big-endian: 0x00 0x03 gives index 3.
  		pos=(paramType[0]&0x0FF)<<8;
  		pos+=(paramType[1]&0x0FF);
  		// A 255 in byte 2 marks a signed one-byte type in byte 3, which carries negative Types
  		// constants: 0xFB gives -5, Types.BIGINT. Otherwise bytes 2 and 3 form an unsigned value,
  		// for example 0x00 0x0C gives 12, Types.VARCHAR.
  		if (paramType[2]==(byte)255) 
  			type=paramType[3];
  		else{
  			type=(paramType[2]&0x0FF)<<8;
  			type+=(paramType[3]&0x0FF);
  		}
  		
  		// Byte 4 is the call type (input, output, in/out, or 'c' to end the set), byte 5 is 1 for
  		// SQL NULL, and byte 6 is the scale used when an output parameter is registered.
  		byte pcallType=paramType[4];
  		byte isNull=paramType[5];
  		byte scale=paramType[6];
  		byte paramVal[]=message.readNextField();
  		
  		// The value field is read before this test, so the terminator entry also consumes its
  		// value and the next entry starts on a descriptor.
  		if (pcallType==(byte)'c') break;//end of params
  		if (pcallType==JDBCMessage.IOTYPE_INPUT || pcallType==JDBCMessage.IOTYPE_INOUT) {
	  		if (isNull==1) {
	  			pStatement.setNull(pos,type);
	  			continue;
	  		}
	  		String valP=null;
	  		// Only CHAR text is decoded as UTF-8; every other type is decimal or date text decoded
	  		// with the platform charset, and VARBINARY ignores valP and uses the raw bytes.
	  		if (type==Types.CHAR)
	  			valP=new String(paramVal,"UTF-8");
	  		else
	  		 	valP=new String(paramVal);
		  		
	  		switch (type){
	  			case Types.BIGINT:
	  				pStatement.setLong(pos,Long.parseLong(valP));break;
	  			case Types.VARBINARY:
			  		pStatement.setBytes(pos,paramVal);break;
			  	case Types.BIT:
			  		// Any first character other than '0' sets true, so both "1" and "t" give true.
			  		pStatement.setBoolean(pos,valP.charAt(0)!='0');break;
			  		
			  	case Types.CHAR: pStatement.setString(pos,valP);break;
			  	
			  	case Types.INTEGER: 
			  		pStatement.setInt(pos,Integer.parseInt(valP));break;
			  	case Types.TINYINT:
			  		pStatement.setByte(pos,(byte)Integer.parseInt(valP));
			  		break;
			  	case Types.SMALLINT: 
			  		pStatement.setShort(pos,Short.parseShort(valP));
			  		break;
			  	case Types.FLOAT:
			  		pStatement.setFloat(pos,Float.parseFloat(valP));
			  		break;
			  	case Types.DOUBLE: 
			  		pStatement.setDouble(pos,Double.parseDouble(valP));
			  		break;
				
			  	case Types.DECIMAL: pStatement.setBigDecimal(pos,
			  		new BigDecimal(valP));break;
			
			  	// The date value is milliseconds since the epoch as decimal text, for example "0"
			  	// gives 1970-01-01 UTC.
			  	case Types.DATE: pStatement.setDate(pos,new Date(
			  		Long.parseLong(valP)));break;
			  	// TIME and TIMESTAMP use the JDBC escape text, hh:mm:ss and yyyy-mm-dd
			  	// hh:mm:ss[.fffffffff]; any other layout throws IllegalArgumentException.
			  	case Types.TIME: 
			  		Time time=Time.valueOf(valP);
			  		pStatement.setTime(pos,time);
			  		break;
			  	
			  	case Types.TIMESTAMP: 
			  		Timestamp ts=Timestamp.valueOf(valP);
			  		pStatement.setTimestamp(pos,ts);
			  		break;
		  		default: 
		  			throw new SQLException("Unknown data type :"+type+" at index:"+pos+" ["+valP+"]");
		  			
	  		}
  		}
			// An in/out parameter passes through both blocks: it is bound as input above and
			// registered as output here. The cast requires a statement created by PREPARE_CALL.
			// The type is also recorded in the JDBCCallableStatement, so GETOUTPARAMS later knows
			// which indexes to read.
			if (pcallType==JDBCMessage.IOTYPE_OUTPUT || pcallType==JDBCMessage.IOTYPE_INOUT) {
	  		CallableStatement cs=(CallableStatement)pStatement;
	  		// A scale of 0 selects the two-argument form; otherwise the scale byte is passed on,
	  		// for example to register a DECIMAL with 2 decimal places.
	  		if (scale==0) cs.registerOutParameter(pos,type);
				else 	cs.registerOutParameter(pos,type,scale);
					
	  		((JDBCCallableStatement)statement)
	  			.registerOutParam(pos,type,scale);
	  	}
  	}
  	return ret;
  }
	
  /**
   * Handles statement methods for the session. objectId names the statement, which EXECDIRECT and
   * the batch methods create on demand and the others require to exist. The method returns false
   * for an unknown method.
   */
  private boolean statementMessage(JDBCMessage message,JDBCMessage reply
  	,JDBCSession session,int method,int objectId)
  	throws IOException,SQLException
  {
  	if (method==JDBCMessage.METHOD_STAT_EXECDIRECT) {
  		StatementOptions so=getStatementOptions(message);
  		JDBCStatement statement=
  			session.findOrCreateStatement(objectId,so);  		
  		
  		Statement st=statement.statement;
  		String sql=so.sql;
  		
  		boolean isGetMeta=false;
  		boolean returnComplete=false;
  		
  		//requests starting with "get" are database metadata calls
  		if (sql.charAt(0)=='g'&&sql.startsWith("get")) isGetMeta=true;
  		
  		int updateCount=0;
  		// A negative fetch size leaves the driver's setting untouched; the maximum row count below
  		// is applied only when it is positive, and only to executed SQL, not to metadata calls.
  		if (so.fetchSize>=0)st.setFetchSize(so.fetchSize);
  		
  		ResultSet resultSet=null;
  		
  		if (!isGetMeta) {
  			Log.log(sql,6,600);
  			if (so.maxRows>0) st.setMaxRows(so.maxRows);
  			// execute returns true for a query; the -1 sent as update count tells the client that
  			// column metadata follows.
  			if (st.execute(sql)) {
  				updateCount=-1;
  				resultSet=st.getResultSet();
	  		} else updateCount=st.getUpdateCount();
  		} else {
  			updateCount=-1;
  			resultSet=getDatabaseMeta(message,session.con,sql);
  		}
  			
  		sendRowCount(updateCount,reply);
  		// The result set is registered under the client-chosen resultSetId, so later RESULTSET
  		// messages use that ID as their object ID to fetch rows.
  		if (resultSet!=null) {
  			JDBCResultSet rs=
  				session.createResultSet(st,resultSet,so.resultSetId
  				,so.fetchSize);
  			
  			sendResultSetMeta(rs.resultSetMetaData,reply);
  		}
  		return true;
  	}
  	
  	if (method==JDBCMessage.METHOD_STAT_CLOSE) {
  		session.closeStatement(objectId);
  		return true;
  	}
  	
  	//prepared statement
  	if (method==JDBCMessage.METHOD_STAT_PREPARE ||
  		method==JDBCMessage.METHOD_STAT_PREPARE_CALL) {
  		// Reads exactly three fields in order: result set type, concurrency, then SQL text. Both
  		// numbers use the JDBC ResultSet constants as decimal text.
  		int cType=0,concur=0;
  		String sql=null;
  		for (int i=0;i<3;i++) {
  			String ths=new String(message.readNextField());
  			if (i==0) cType=Integer.parseInt(ths);
  			if (i==1) concur=Integer.parseInt(ths);
  			if (i==2) sql=ths;
  		}
  		Log.log("Prepare:"+sql+" cType:"+cType
  			+" concur:"+concur,6,600);
  	  // PREPARE creates a plain prepared statement; PREPARE_CALL creates a callable one, which
  	  // output parameters and GETOUTPARAMS require.
  	  if (method==JDBCMessage.METHOD_STAT_PREPARE)
  			session.prepareStatement(objectId,sql,cType,concur);
  		else
  			session.prepareCall(objectId,sql,cType,concur);
  		return true;
  	}
  	
  	//prepared execute
  	if (method==JDBCMessage.METHOD_STAT_EXECUTE) {
  		// The statement must come from an earlier PREPARE with the same objectId. The options are
  		// read before the parameters because the client sends them in that order.
  		JDBCStatement psession=session.findStatement(objectId,false);
  		PreparedStatement pStatement=(PreparedStatement)psession.statement;
  		StatementOptions so=getStatementOptions(message);
  		
  		// The end-of-list kind does not matter for a single execution, so the return value is
  		// ignored.
  		setParamValues(psession,message);
  		boolean resultQuery=false;
  		int updateCount=0;
  		if (so.maxRows>0) pStatement.setMaxRows(so.maxRows);
  		
  		if (pStatement.execute()) {
  			updateCount=-1;
  			resultQuery=true;
  		}
  		else 	updateCount=pStatement.getUpdateCount();
		
  		sendRowCount(updateCount,reply);
  		if (resultQuery) {
  			JDBCResultSet rs=session.createResultSet(pStatement
  				,pStatement.getResultSet(),so.resultSetId,so.fetchSize);
  			sendResultSetMeta(rs.resultSetMetaData,reply);
  		}
  		return true;
  	}
  	
  	//prepared batch execute
  	if (method==JDBCMessage.METHOD_STAT_BATCH_PREPARED) {
  		// Each parameter set ends with a 'c' entry and is added to the batch; a descriptor
  		// starting with 255 ends the batch. For example, two rows arrive as params, 'c', params,
  		// 'c', 255, which gives two addBatch calls and then executeBatch.
  		JDBCStatement st=session.findOrCreateStatement
  			(objectId,getStatementOptions(message));  		
  		PreparedStatement pStatement=(PreparedStatement)st.statement;
  		for (;;){
  			
  			if (setParamValues(st,message)) break;
  			pStatement.addBatch();
  		}
  		
  		// Replies with one 4-byte count per batch entry, in batch order, with no leading count;
  		// the client knows how many rows it sent.
  		int[] ret=pStatement.executeBatch();
  		for (int i=0;i<ret.length;i++)
  			sendIntBinary(ret[i],reply);
  		return true;
  	}
  	
  	//statement batch execute
  	if (method==JDBCMessage.METHOD_STAT_BATCH) {
  		StatementOptions so=getStatementOptions(message);
  		
  		JDBCStatement st=session.findOrCreateStatement(objectId,so);  		
  		Statement statement=st.statement;
  		
  		for (;;){
  			byte[] bsql=message.readNextField();
  			// Each field is one SQL statement, and a field holding just "c" ends the list. SQL
  			// text that is exactly "c" therefore cannot be batched.
  			if (bsql.length==1&&bsql[0]=='c') break;
  			statement.addBatch(new String(bsql));
  		}
 			
  		int[] ret=statement.executeBatch();
  		for (int i=0;i<ret.length;i++)
  			sendIntBinary(ret[i],reply);
  		return true;
  	}
  	
  	// Reads the ID under which a next result set would be registered. The reply is a one-byte flag
  	// (1 for a result set), followed by either the update count or -1 and column metadata, the
  	// same shape as an execute reply.
  	if (method==JDBCMessage.METHOD_STAT_MORE_RESULTS) {
  		JDBCStatement st=session.findStatement(objectId,false);
  		Statement st2=st.statement;
  		
  		int resultSetId=
  			Integer.parseInt(new String(message.readNextField()));
  		
  		// Per JDBC, this closes the statement's current ResultSet object before moving on.
  		boolean resultQuery=st2.getMoreResults();
  		byte resultBit[]=new byte[1];
  		if (resultQuery) resultBit[0]=1;
  		reply.appendField(resultBit);
  		if (!resultQuery) sendRowCount(st2.getUpdateCount(),reply);
  		else {
  			JDBCResultSet rs=session.createResultSet(st2
  				,st2.getResultSet(),resultSetId,0);
  			sendRowCount(-1,reply);
  			sendResultSetMeta(rs.resultSetMetaData,reply);
  		}
  		
  		return true;
  	}
  	
  	//return the values of the registered out parameters
  	if (method==JDBCMessage.METHOD_STAT_GETOUTPARAMS) {
  		// The cast requires a statement created by PREPARE_CALL; the loop runs from 1 to the
  		// highest index that has a recorded type.
  		JDBCCallableStatement cst=(JDBCCallableStatement)session
  			.findStatement(objectId,false);
  		ObjectArray oarr=cst.outParams;
  		int len=oarr.highestIndex();
  		
  		CallableStatement call=(CallableStatement)cst.statement;
  		
  		for (int i=1;i<=len;i++) {
  			Integer inter=(Integer)oarr.getObject(i);
  			Object val=null;
  			byte type=0;
  			boolean isNull=true;
  			// Indexes without a registered type are sent as null with type 0, so the client
  			// receives exactly one value for every position from 1 to the highest index.
  			if (inter!=null) {
  				type=(byte)inter.intValue();
  				val=call.getObject(i);
	  		isNull=call.wasNull();
  			}
  			
  			sendColumnData(reply,val,type,isNull);
  		}
  		return true;
  	}
  	
  	return false;
  }
  
  /**
   * Turns a binary column value into bytes: byte arrays pass through, streams are read to the end
   * and closed, strings are encoded with the platform charset, and any other class yields null.
   */
  private byte[] getBinaryData(Object object)
  	throws IOException
  {
  	if (object instanceof byte[]) return (byte[])object;
  	if (object instanceof InputStream) {
  		InputStream is=(InputStream)object;
  		byte[] ba=is.readAllBytes();
  		is.close();
  		return ba;
  	}
  	if (object instanceof String) {
  		return ((String)object).getBytes();
  	}
  	
  	return null;
  }

  /**
   * Turns long character data into UTF-8 bytes. Strings and char arrays are encoded directly. A
   * Reader is drained in chunks of 512*1024 chars, each chunk is encoded separately, the results
   * are joined, and the reader is closed. Null or any other class yields null.
   */
  private byte[] getCharacterData(Object object)
  	throws IOException
  {
  	if (object==null) return null;
  	if (object instanceof char[])
  		return (new String((char[])object)).getBytes("UTF-8");
  	if (object instanceof String)
  		return ((String)object).getBytes("UTF-8");
  	if (!(object instanceof Reader)) return null;
  
  	Reader reader=(Reader)object;
  	
  	//read the reader in chunks, then convert each chunk to bytes
  	ArrayList vec=new ArrayList();
  	int size=512*1024;
  	char resultArr[][]=null,arr[]=null;
  	boolean EOF=false;
  	while (!EOF) {
  		arr=new char[size];
  		int pos=0,ov;
  		// A single read may return fewer chars than asked for, so this loop keeps filling until
  		// the chunk is full or the end of the stream is reached.
  		for (;;) {
  			ov=reader.read(arr,pos,arr.length-pos);
  			if (ov==-1) {EOF=true;break;} 
  			pos+=ov;
  			if (pos<arr.length) continue;
  			break;
  		}
  		// Only the last, partial chunk is trimmed. For example, 600,000 chars give one full chunk
  		// of 524,288 chars and one of 75,712 chars.
  		if (pos>0) {
  			if (EOF) {
  				char narr[]=new char[pos];
  				System.arraycopy(arr,0,narr,0,pos);
  				arr=narr;
  			}
  			vec.add(arr);
  		}
  	}
  	
		// An empty reader produces no chunks and ends as a zero-length array, not null.
		resultArr=new char[vec.size()][];
	   
	   	vec.toArray(resultArr);
	   	int len=resultArr.length;
	   	
	   	ArrayList bArr=new ArrayList(len);
	   	int totalSize=0;
	   	for (int i=0;i<len;i++) {
	   		byte ba[]=(new String(resultArr[i])).getBytes("UTF-8");
	   		bArr.add(ba);
	   		totalSize+=ba.length;
	   	}
	   	byte[] ret=new byte[totalSize];
	   	int len2=bArr.size();
	   	int pos=0;
	   	for (int i=0;i<len2;i++) {
	   		byte ba[]=(byte[])bArr.get(i);
	   		System.arraycopy(ba,0,ret,pos,ba.length);
	   		pos+=ba.length;
	   	}
	   	reader.close();
  	
  	return ret;
  }
  
  /**
   * Appends one value with its JDBC type code and null flag; a null sends an empty field with the
   * flag set. Text and binary types get dedicated encodings; any other type is sent as its
   * toString text in the platform charset, for example an Integer 42 becomes "42".
   */
  private void sendColumnData
  	(JDBCMessage message,Object val,byte type,boolean isNull)
		throws SQLException,IOException
	{
		if (isNull) {
	  	message.appendField(new byte[0],type,true);
	  	} else if ((type==Types.CHAR||type==Types.VARCHAR)) {
	  	message.appendField(((String)val).getBytes("UTF-8"),type,false);
	  	} else if ((type==Types.BINARY||
	  		type==Types.VARBINARY||type==Types.LONGVARBINARY)) {
	  		message.appendField(getBinaryData(val),type,false);	
	  	} else if (type==Types.LONGVARCHAR) {
	  		message.appendField(getCharacterData(val),type,false);
	  	} else if (type==Types.BIT) {
	  		// BIT arrives as a Boolean or an Integer, depending on the driver; both become the
	  		// character '1' or '0', and for an Integer only the value 1 gives '1'.
	  		if (val instanceof Boolean) {
	  			Boolean bool=(Boolean)val;
	  			byte[] barr=new byte[1];
	  			if (bool.booleanValue()==true) barr[0]='1';
	  				else barr[0]='0';
	  			message.appendField(barr,type,false);	
	  		}
	  		if (val instanceof Integer) {
	  			Integer inter=(Integer)val;
	  			byte[] barr=new byte[1];
	  			if (inter.intValue()==1) barr[0]='1';
	  				else barr[0]='0';
	  			message.appendField(barr,type,false);	
	  		}
	  	} else {
	  		message.appendField(val.toString().getBytes(),type,false);
	  	}
	}
	
  /**
   * Sends 18 fields per column in a fixed order: 7 descriptive fields, then the schema and table
   * names, then 9 flags with isNullable among them. No column count is sent, so the client must
   * already know it from the execute reply.
   */
  private boolean resultSetMetaDataMessage(JDBCMessage message
  	,JDBCMessage reply,JDBCSession session
  	,int method,int objectId)
  	throws SQLException,IOException
  {
  	JDBCResultSet rs=session.findResultSet(objectId,false);
  	ResultSetMetaData md=rs.resultSet.getMetaData();
  	
  	int numCol=md.getColumnCount();
  	for (int col=1;col<=numCol;col++) {
  		reply.appendField(md.getColumnLabel(col));
  		reply.appendField(md.getCatalogName(col));
  		reply.appendField(md.getColumnDisplaySize(col));
  		reply.appendField(md.getColumnType(col));
  		reply.appendField(md.getColumnTypeName(col));
  		reply.appendField(md.getPrecision(col));
  		reply.appendField(md.getScale(col));
  		
  		reply.appendField(md.getSchemaName(col));
  		reply.appendField(md.getTableName(col));
  		
  		reply.appendField(md.isAutoIncrement(col));
  		reply.appendField(md.isCaseSensitive(col));
  		reply.appendField(md.isCurrency(col));
  		reply.appendField(md.isDefinitelyWritable(col));
  		reply.appendField(md.isNullable(col));
  		reply.appendField(md.isReadOnly(col));
  		reply.appendField(md.isSearchable(col));
  		reply.appendField(md.isSigned(col));
  		reply.appendField(md.isWritable(col));
  	}
  	
  	return true;
  }
  
  /**
   * Handles the database metadata methods: TRACE writes client text to the log, and SCALAR_DATA
   * sends a long fixed sequence of values. The positions in that sequence are the protocol, so
   * fields may only be added where the client reads them.
   */
  private boolean dbMetaDataMessage(JDBCMessage message
  	,JDBCMessage reply,JDBCSession session
  	,int method,int objectId)
  	throws SQLException,IOException
  {
  	DatabaseMetaData dmd=session.con.getMetaData();
  	
  	//debug text sent by the client
  	if (method==JDBCMessage.METHOD_DBMETA_TRACE) {
  		byte bytes[]=message.readNextField();
  		Log.log(new String(bytes),6,600);

  		return true;	
  	}
  	// The reply holds booleans, strings and ints in one stream with no names, so the client
  	// decodes purely by position.
  	if (method==JDBCMessage.METHOD_DBMETA_SCALAR_DATA) {
  		reply.appendField(dmd.allProceduresAreCallable());
  		reply.appendField(dmd.allTablesAreSelectable());
  		reply.appendField(dmd.supportsTransactions());
  	
  		reply.appendField(dmd.getCatalogSeparator());
  		reply.appendField(dmd.getCatalogTerm());
  		reply.appendField(dmd.getDatabaseProductName());
  		reply.appendField(dmd.getDatabaseProductVersion());
  		reply.appendField(dmd.getExtraNameCharacters());
  		reply.appendField(dmd.getProcedureTerm());
  		reply.appendField(dmd.getSchemaTerm());
  		reply.appendField(dmd.getSearchStringEscape());
  		reply.appendField(dmd.getSQLKeywords());
  	
  		// This empty field holds its place in the sequence so that every later field keeps its
  		// position.
  		reply.appendField("");
  		reply.appendField(dmd.getDefaultTransactionIsolation());
  		reply.appendField(dmd.isCatalogAtStart());
  		reply.appendField(dmd.supportsExpressionsInOrderBy());
	
  		reply.appendField(dmd.supportsOrderByUnrelated());
  		reply.appendField(dmd.supportsGroupByUnrelated());
  		reply.appendField(dmd.supportsGroupBy());
  		
  		reply.appendField(dmd.supportsMixedCaseIdentifiers());
  		reply.appendField(dmd.storesUpperCaseIdentifiers());
  		reply.appendField(dmd.storesLowerCaseIdentifiers());
  		reply.appendField(dmd.storesMixedCaseIdentifiers());
  		
  		reply.appendField(dmd.supportsMixedCaseQuotedIdentifiers());
  		reply.appendField(dmd.storesUpperCaseQuotedIdentifiers());
  		reply.appendField(dmd.storesLowerCaseQuotedIdentifiers());
  		reply.appendField(dmd.storesMixedCaseQuotedIdentifiers());
  		
  		reply.appendField(dmd.supportsCatalogsInDataManipulation());
  		reply.appendField(dmd.supportsCatalogsInIndexDefinitions());
  		reply.appendField(dmd.supportsCatalogsInPrivilegeDefinitions());
  		reply.appendField(dmd.supportsCatalogsInProcedureCalls());
  		reply.appendField(dmd.supportsCatalogsInTableDefinitions());
  		
  		reply.appendField(dmd.supportsSchemasInDataManipulation());
  		reply.appendField(dmd.supportsSchemasInIndexDefinitions());
  		reply.appendField(dmd.supportsSchemasInPrivilegeDefinitions());
  		reply.appendField(dmd.supportsSchemasInProcedureCalls());
  		reply.appendField(dmd.supportsSchemasInTableDefinitions());
  		
  		reply.appendField(dmd.supportsOpenCursorsAcrossCommit());
  		reply.appendField(dmd.supportsOpenCursorsAcrossRollback());
  		reply.appendField(dmd.supportsOpenStatementsAcrossCommit());
  		reply.appendField(dmd.supportsOpenStatementsAcrossRollback());
  		reply.appendField(dmd.getNumericFunctions());
  		reply.appendField(dmd.getStringFunctions());
  		reply.appendField(dmd.getSystemFunctions());
  		reply.appendField(dmd.getTimeDateFunctions());
  				
  		reply.appendField(dmd.supportsPositionedUpdate());
  		reply.appendField(dmd.supportsPositionedDelete());
  		
  		reply.appendField(dmd.getMaxBinaryLiteralLength());
  		reply.appendField(dmd.getMaxCharLiteralLength());
  		reply.appendField(dmd.getMaxCatalogNameLength());
  		reply.appendField(dmd.getMaxColumnNameLength());
  		reply.appendField(dmd.getMaxColumnsInGroupBy());
  		reply.appendField(dmd.getMaxColumnsInIndex());
  		reply.appendField(dmd.getMaxColumnsInOrderBy());
  		reply.appendField(dmd.getMaxColumnsInSelect());
  		reply.appendField(dmd.getMaxColumnsInTable());
  		reply.appendField(dmd.getMaxConnections());
  		reply.appendField(dmd.getMaxCursorNameLength());
  		
  		reply.appendField(dmd.getMaxIndexLength());
  		reply.appendField(dmd.getMaxProcedureNameLength());
  		reply.appendField(dmd.getMaxRowSize());
  		reply.appendField(dmd.getMaxSchemaNameLength());
  		reply.appendField(dmd.getMaxStatementLength());
  		reply.appendField(dmd.getMaxStatements());
  		reply.appendField(dmd.getMaxTableNameLength());
  		reply.appendField(dmd.getMaxTablesInSelect());
  		reply.appendField(dmd.getMaxUserNameLength());
  		
  		return true;
  	}
  	
  	return false;
  }
	
	/**
	 * Sends the rows of one fetch. fetchStruct looks like "N:1": a direction character, one
	 * separator, then a position. Position 1 goes to the first row, -1 to the last, and any other
	 * non-zero position is an absolute row for a scrolling result set or just the next row
	 * otherwise. Up to fetchSize rows are then sent column by column, where 0 or less means all
	 * remaining rows.
	 */
	private void sendRowset(JDBCMessage message
		,JDBCResultSet rs,String fetchStruct)
		throws SQLException,IOException 
	{
		//fetchStruct: direction character, one separator, then the fetch position
		char direction=fetchStruct.charAt(0);
		// Any direction other than 'N' marks the result set as scrolling, and the flag is never
		// cleared afterwards.
		if (direction!='N') rs.scrollingResultSet=true;
		
		// Parses from index 2 onward, so the separator must be exactly one character: "P:-1" gives
		// -1.
		int fetchPosition=Integer.parseInt
			(fetchStruct.substring(2,fetchStruct.length()));
		
		ResultSet resultSet=rs.resultSet;
		ResultSetMetaData md=rs.resultSetMetaData;
		
		int cols=md.getColumnCount();
		boolean endOfSet=false;
		int beforeFirstOfSet=0;
		
		switch (fetchPosition) {
			case 1:
 				// On the first fetch the cursor already sits before the first row, so beforeFirst
 				// is skipped, which lets a forward-only result set, where JDBC forbids
 				// beforeFirst, serve its first fetch.
 				if (!rs.firstFetch) resultSet.beforeFirst();
				endOfSet=!resultSet.next(); 
				break;
			case -1:
				endOfSet=!resultSet.last();break;
			default:
				// For a scrolling result set, position 0 has no meaning for absolute and is
				// rejected; a forward-only result set ignores the position and advances one row.
				if (rs.scrollingResultSet) {
					if (fetchPosition!=0) {
						endOfSet=!resultSet.absolute(fetchPosition);
					}else throw new SQLException
						("Invalid fetch postion "+fetchStruct);
				} else 
					endOfSet=!resultSet.next();
				break;
		}
		// Cleared after positioning, so any later fetch at position 1 rewinds to the start.
		rs.firstFetch=false;
		int maxFetchSize=rs.fetchSize,fetchCount=0;
		
		while (!endOfSet) {
			for (int col=0;col<cols;col++) {
				Object val=resultSet.getObject(col+1);
				byte type=(byte)md.getColumnType(col+1);
				sendColumnData(message
					,val,type,resultSet.wasNull());
	  	}
	  	
	  	// The limit is checked before the cursor moves, so it stays on the last row sent. With a
	  	// fetch size of 100, the next 'N' fetch at a position other than 1 or -1 calls next and
	  	// continues at row 101 of a forward-only set.
	  	if (++fetchCount>=maxFetchSize&&maxFetchSize>0) break;
	  	
	  	// The direction is checked only after the first row, so an invalid direction character
	  	// still sends that first row before the SQLException.
	  	switch (direction) {
	  		case 'N':endOfSet=!resultSet.next();break;
	  		case 'P':endOfSet=!resultSet.previous();break;
	  		default:
	  			throw new SQLException
	  			("Invalid fetch direction "+direction+
	  			" pos:"+fetchStruct);
	  	}
	   }
	}
	
  /**
   * The result set is looked up before the method is checked, so a bad object ID fails for every
   * method, including CLOSE.
   */
  private boolean resultSetMessage(JDBCMessage message
  	,JDBCMessage reply,JDBCSession session
  	,int method,int objectId)
  	throws SQLException,IOException
  {
  	JDBCResultSet rs=session.findResultSet(objectId,false);
  	ResultSet resultSet=rs.resultSet;
  	
  	if (method==JDBCMessage.METHOD_RESULTSET_FETCH) {
  		String fetchStruct=new String(message.readNextField());
  		String name=new String(message.readNextField());
  		
  		sendRowset(reply,rs,fetchStruct);
  		return true;
  	} else if (method==JDBCMessage.METHOD_RESULTSET_CLOSE) {
  		session.closeResultSet(objectId);
  		return true;
  	} else if (method==JDBCMessage.METHOD_RESULTSET_INSERT_ROW||
  		method==JDBCMessage.METHOD_RESULTSET_UPDATE_ROW) {
  		//an insert adds a row, an update changes the row given in the first field
  		int row=0;
  		byte b[]=message.readNextField();
  		if (method==JDBCMessage.METHOD_RESULTSET_UPDATE_ROW) {
  			row=Integer.parseInt(new String(b));
  			resultSet.absolute(row);
  		} else resultSet.moveToInsertRow();
  		// Entries use the same descriptor layout as statement parameters, but only a 'c' call type
  		// ends the loop and the scale byte is ignored. Column indexes are 1-based.
  		for (;;){
  			byte paramType[]=message.readNextField();
  			int col,type;
  			col=(paramType[0]&0x0FF)<<8;
  			col+=(paramType[1]&0x0FF);
  			if (paramType[2]==(byte)255) 
  				type=paramType[3];
  			else{
  				type=(paramType[2]&0x0FF)<<8;
  				type+=(paramType[3]&0x0FF);
  			}
  			
  			byte pcallType=paramType[4];
  			byte isNull=paramType[5];
  			byte paramVal[]=message.readNextField();
  			
  			// The row is written only at the terminator, so a failure in any column leaves the
  			// insert or update unapplied.
  			if (pcallType==(byte)'c') {
  				if (method==JDBCMessage.METHOD_RESULTSET_UPDATE_ROW){
		  			resultSet.updateRow();
  				} else resultSet.insertRow();
		  		return true;
		  	}
  			// A null flag of 1 sets SQL NULL and skips the value, which is already consumed.
  			if (isNull==1) {
  				resultSet.updateNull(col);
  				continue;
  			}
  			// All values are decoded with the platform charset here, CHAR included, unlike
  			// statement parameters, which decode CHAR as UTF-8.
  			String valS=new String(paramVal);
  			switch (type){
  				case Types.BIGINT:
  					resultSet.updateLong(col,Long.parseLong(valS));break;
  				case Types.VARBINARY: 
		  			resultSet.updateBytes(col,paramVal);break;
		  		case Types.BIT: 
		  			resultSet.updateBoolean(col,valS.charAt(0)!='0');break;
		  			
		  		case Types.CHAR: resultSet.updateString(col,valS);break;
		  		case Types.INTEGER: 
		  			resultSet.updateInt(col,Integer.parseInt(valS));break;
		  		case Types.TINYINT:
			  		resultSet.updateByte(col,(byte)Integer.parseInt(valS));
			  		break;
			  	case Types.SMALLINT: 
			  		resultSet.updateShort(col,Short.parseShort(valS));
			  		break;
			  	case Types.DOUBLE: 
			  		resultSet.updateDouble(col,Double.parseDouble(valS));
			  		break;
		  		case Types.FLOAT:
		  			resultSet.updateFloat(col,Float.parseFloat(valS));
		  			break;
			  	
			  	case Types.DECIMAL: resultSet.updateBigDecimal(col,
			  		new BigDecimal(valS));break;
			  	case Types.DATE: 
			  		resultSet.updateDate(col,new Date(
			  		Long.parseLong(valS)));break;
			  	case Types.TIMESTAMP: 
			  		Timestamp ts=Timestamp.valueOf(valS);
			  		resultSet.updateTimestamp(col,ts);
			  		break;
		  		default: 
		  			throw new SQLException("Unknown data type :"+type+" at index:"+col+" ["+valS+"]");
		  			
	  		}
  		}
  		
  	} else if (method==JDBCMessage.METHOD_RESULTSET_DELETE_ROW) {
  		// The row number is decimal text; the cursor moves to that row and the row is deleted.
  		byte numBytes[]=message.readNextField();
  		
  		resultSet.absolute(Integer.parseInt
  			(new String(numBytes)));
  		resultSet.deleteRow();
  		return true;
  	} else if (method==JDBCMessage.METHOD_RESULTSET_STATUS) {
  		// Per JDBC, this returns 0 when the cursor is not on a row, for example before the first
  		// row.
  		reply.appendField(resultSet.getRow());
  		return true;
  	} else if (method==JDBCMessage.METHOD_RESULTSET_BEFORE_FIRST) {
  		resultSet.beforeFirst();
  		return true;
  	} else if (method==JDBCMessage.METHOD_RESULTSET_AFTER_LAST) {
  		resultSet.afterLast();
  		return true;
  	} else if (method==JDBCMessage.METHOD_RESULTSET_IS_BEFORE_FIRST) {
  		byte b[]=new byte[1];
  		b[0]=(byte)(resultSet.isBeforeFirst()?1:0);
  		reply.appendField(b);
  		return true;
  	} else if (method==JDBCMessage.METHOD_RESULTSET_IS_AFTER_LAST) {
  		byte b[]=new byte[1];
  		b[0]=(byte)(resultSet.isAfterLast()?1:0);
  		reply.appendField(b);
  		return true;
  	} else if (method==JDBCMessage.METHOD_RESULTSET_IS_LAST) {
  		// Moves the cursor to the given row first, so the answer refers to that row and the cursor
  		// stays there afterwards.
  		byte rowNum[]=message.readNextField();
  		resultSet.absolute(Integer.parseInt(new String(rowNum)));
  		
  		byte b[]=new byte[1];
  		b[0]=(byte)(resultSet.isLast()?1:0);
  		reply.appendField(b); 		
  		return true;
  	} else return false;
  }
	
	/**
	 * Handles one request and writes one reply. The reply body is buffered so that its size can go
	 * into the header before anything is sent. The header is cloned from the request so that its
	 * IDs are echoed back. Only SQLException is turned into an error reply; an IOException or a
	 * runtime exception leaves the method before any reply byte is written.
	 */
	public void processMessage
		(BufferedInputStream is,OutputStream os)
		throws IOException
	{
		JDBCMessage message=new JDBCMessage();
		message.setInStream(is);
		// Recorded before any handling, so needsSocketClose reflects this message even when
		// handling fails.
		lastProtocolType=message.getProtocolTransportType();
		
		JDBCMessage reply=new JDBCMessage();
		
		// All reply fields go into this buffer rather than to os directly.
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		
		reply.setOutStream(bos);
		reply.cloneHeader(message);
		
		JDBCSession session=null;
		int objectId=0,objectType=0,method=0;
		boolean ok=false;
		
		objectType=message.getJDBCObjectType();
		method=message.getMethod();
		
		Log.log(message.getJDBCTypeString()
			+", "+message.getJDBCMethodString(),6,600);
		
		try{	
	  	// Every object type except connection needs an existing session; a missing one throws
	  	// SQLException, which the catch below turns into a status-0 reply.
	  	if (objectType==JDBCMessage.TYPE_CONNECTION) {
	  		ok=connectionMessage(message,reply,method);
	  	} else {
	  		session=findSession(message.getConnectionID());
	  		objectId=message.getObjectID();
	  	}
	  	
	  	if (objectType==JDBCMessage.TYPE_STATEMENT)
	  		ok=statementMessage(message,reply,session,method,objectId);
	  	
	  	if (objectType==JDBCMessage.TYPE_RESULTSET)
	  		ok=resultSetMessage(message,reply,session,method,objectId);
	  	
	  	if (objectType==JDBCMessage.TYPE_RESULTSET_METADATA)
	  		ok=resultSetMetaDataMessage
	  			(message,reply,session,method,objectId);
	  	
	  	if (objectType==JDBCMessage.TYPE_DATABASE_METADATA)
	  		ok=dbMetaDataMessage(message,reply,session,method,objectId);
	  	
	  	// ok is still false when the handler did not know the method, or when the object type
	  	// matched none of the handlers.
	  	if (!ok) throw new SQLException("Invalid JDBC message type received:"
	  			+objectType+" method:"+method);
	  	
	  	reply.setStatus(1);
		} catch (SQLException ex) {
			// The fields appended before the failure stay in the body, and the error text is
			// appended after them.
			Log.printStackTrace(6,ex);
			reply.appendField(ex.getMessage().getBytes());
			reply.setStatus(0);
		}
		// The size is taken after every field, including any error text, has been appended.
		reply.setDataSize(bos.size());
		//4-byte prefix with only the last byte set
		byte[] sizeBytes=new byte[4];
		sizeBytes[3]=1;
		os.write(sizeBytes);
		
		// Order on the wire: size prefix, header, then the buffered body.
		os.write(reply.headerBytes);
	  	
	  bos.writeTo(os);
	}

}
