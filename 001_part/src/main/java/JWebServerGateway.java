import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JWebServerGateway extends HttpServlet
{
	private int nServerPort = 1150;             // server port number, set via servlet init parameters
	
	private String logFileName = "";                  // log file name, set via servlet init parameters
	private boolean isLogging()
	{
		return (logFileName != null && logFileName.length() > 0);
	}
	private String sLastRequest;                // date-time of last gateway request
	private String sStartedAt;                  // date-time gateway was started
	private String sLastException;              // last exception
	private int    nExceptions;                 // exception count

	private String sVersion = "1.8";   // JWebServerGateway version
	
	private String serverName;                  // the hostname of the server to which we should connect

	private int totalMessagesProcessed = 0;     // total client messages processed
	
	
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException 
	{
		response.setContentType( "text/html" );
		PrintWriter out = response.getWriter();
		
		out.println( "<html>" );
		out.println( "<head><title>JWebServerGateway</title></head>" );
		out.println( "<body>" );
		out.println( "<h1>JWebServerGateway</h1>" );
		out.println( "<hr><font face='arial'>" );
		out.println( "Version:" + sVersion );
		out.println( "<br>Server time:" + new java.util.Date().toString() ); 
		out.println( "<br>Gateway started at:" + sStartedAt ); 
		out.println( "<br>Last gateway request at:" + sLastRequest ); 
		out.println( "<hr>Client messages processed:" + totalMessagesProcessed );
		out.println( "<hr>Exception count:" + nExceptions );
		if		(sLastException != null)
			out.println( "<br>Last exception:" + sLastException );
		out.println( "<hr>Expecting server on machine:" + serverName + ", port:" + nServerPort );
		
		if(isLogging())
			out.println( "<br>Logging to:" + logFileName );
		
		out.println( "<hr><font size='1'>Copyright(C) 1999-2003 Acme Software" );

		out.println( "</body></html>" );
	}

	
	
	private void readBytes( String info, InputStream in, byte[] b ) throws IOException
	{
		int nLen = b.length;
		int nTotalRead = 0;

		// read may return fewer bytes than asked for, so keep looping until the array is full. End
		// of stream before that is an error.
		while ( nTotalRead < nLen ) 
		{
			int nRead = in.read(b, nTotalRead, nLen-nTotalRead);
			if ( nRead < 0 ) 
				throw new IOException(info + ", Premature end of stream read");
			nTotalRead += nRead;
		}

	}
	
	
	private byte[] readMessage( String info, InputStream in, int nLen ) throws IOException
	{
		if ( nLen < 0 )
			throw new IOException(info + ", Invalid message length:" + nLen);

		byte[] chunk = new byte[8192];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(nLen, chunk.length));
		int nTotalRead = 0;

		while ( nTotalRead < nLen ) 
		{
			// Reads at most 8192 bytes at a time, so the buffer grows with the data actually
			// received rather than with the declared length. A length of 0 returns an empty array.
			int nRead = in.read(chunk, 0, Math.min(chunk.length, nLen-nTotalRead));
			if ( nRead < 0 ) 
				throw new IOException(info + ", Premature end of stream read");
			buf.write(chunk, 0, nRead);
			nTotalRead += nRead;
		}

		return buf.toByteArray();
	}
	
	
	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException 
	{
		int nMsgLen = 0;


		OutputStream    clientOut	= null;
		InputStream     clientIn	= null;
		OutputStream    serverOut	= null;
		InputStream     serverIn	= null;
		
		Socket			s			= null;

		byte[] lenBuf		= null;
		byte[] msgBuf		= null;
		byte[] nbMsgs		= null;


		sLastRequest = new java.util.Date().toString();
		boolean bAlive = true;

		try {
			clientIn  = request.getInputStream();
			clientOut = response.getOutputStream();
		} catch(IOException e) {
			SendError("Get client streams", clientOut, e);
			bAlive = false;
		}
		

		// Each stage runs only if every earlier stage succeeded. The first failure sends one error
		// frame to the client and skips the rest.
		if(bAlive)
		{

			try {
				// Attach to target server
				s = new Socket( serverName, nServerPort);
				serverOut = s.getOutputStream();
				serverIn  = s.getInputStream();
			} catch(IOException ioe) {
				SendError("Getting server connection for server:" + serverName + ", port:" + nServerPort, clientOut, ioe);
				bAlive = false;
			}
		}

		if(bAlive)
		{
			try {

				// Read length of client message
				lenBuf = new byte[4];

				String msg = "Reading client msg length";
				Log("---" + msg);
				readBytes(msg, clientIn, lenBuf);
				nMsgLen = BytesToInt(lenBuf, 0);
				Log("Read client msg length. Msg size is:" + nMsgLen);

				nMsgLen -= 4;
				
				// Read rest of client message
				msg = "Reading client msg body";
				msgBuf = readMessage(msg, clientIn, nMsgLen);
				Log("Read client msg body. Bytes read:" + nMsgLen);

			} catch(IOException ioe) {
				SendError("Read client message", clientOut, ioe);
				bAlive = false;
			}
		}


		if(bAlive)
		{
			try {

				// Send client message to the server
				Log("Sending msg to server");
				// The client's 4-byte length is forwarded unchanged, so the server gets the same
				// frame the client sent.
				serverOut.write(lenBuf);
				serverOut.write(msgBuf);
				Log("Sent msg to server. Bytes sent:" + nMsgLen);
				serverOut.flush();
			} catch(IOException ioe) {
				SendError("Send msg to server", clientOut, ioe);
				bAlive = false;
			}
		}

		if(bAlive)
		{
			try {
				
				// Read response from server
				String msg = "Reading msg from server";

				Log(msg);
			
				nbMsgs = new byte[4];
				readBytes(msg, serverIn, nbMsgs);
				int nMessages = BytesToInt(nbMsgs, 0);
				Log("Messages:" + nMessages);
				
				
				
				msgBuf = null;


			
				// lenBuf is reused for the server's length, and the client later receives these
				// same 4 bytes in front of the body.
				readBytes(msg, serverIn, lenBuf);
				nMsgLen = BytesToInt(lenBuf, 0);
				Log("Message size:" + nMsgLen);

				nMsgLen -= 4;		// Subtract number of length bytes (these 4 bytes will accompany msgBuf)

				// Only one length-prefixed message is read and relayed, whatever count the server
				// reports.
				msgBuf = readMessage(msg, serverIn, nMsgLen);
				Log("Read msg from server. Bytes read:" + nMsgLen);
				
			} catch(IOException ioe) {
				SendError("Read server message", clientOut, ioe);
				bAlive = false;
			}
		}

		if(bAlive)
		{
			try {
				// Send the response from server to the client
				Log("Sending response to client. Bytes:" + nMsgLen);

				// Client response layout: 4-byte message count, 4-byte length, then the body.
				clientOut.write(nbMsgs);
				clientOut.write(lenBuf);
				clientOut.write(msgBuf);
				Log("Sent response to client. Bytes:" + nMsgLen);
			} catch(IOException ioe) {
				SendError("Send server message to client", clientOut, ioe);
				bAlive = false;
			}
		}

		// Count messages processed
		synchronized(this) {
			totalMessagesProcessed++;
		}

		// Close streams
		try {
			if(clientOut != null)
			{
				clientOut.flush();
				clientOut.close();
				// clientIn is obtained before clientOut, so a non-null clientOut implies clientIn
				// is set.
				clientIn.close();
			}
		} catch(IOException ioe) {
			Error(ioe.toString());
		}

		// Closed even when the client's streams failed to close
		try {
			if(s != null)
			{
				serverOut.close();
				serverIn.close();
				s.close();
			}

			Log("Closed all streams");
		} catch(IOException ioe) {
			Error(ioe.toString());
		}
	}


	void SendError(String context, OutputStream outTo, Exception e)
	{
		// Submit error to appropriate channels

		String sMsg = "Context:" + context + " Exception:" + e.toString();
		
		// Recorded for the status page before any write to the client is attempted.
		sLastException = sMsg + " at " + new java.util.Date().toString();			
		synchronized(this) {
			nExceptions++;
		}
		
		Error(sMsg);
		
		if(outTo != null)
		{
			// Send error to client
			
			try {

				byte[] lenBuf = new byte[4];
				// Big-endian message count of 1, in the same form as a server reply.
				lenBuf[3] = 1;							// message count = 1

				outTo.write(lenBuf);

				// Encoded with the platform default charset.
				byte[] emsg = sMsg.getBytes();

				// A 60-byte text gives a 100-byte body, with the text at offset 40 and its length
				// at offsets 34-37. Both lengths are big-endian.
				int nMsgLen = 22 + 3 * 6 + emsg.length;		// 22 fixed bytes, three 6-byte fields, then the message text
				byte[] b = new byte[nMsgLen]; 

				for (int n = 0; n < 4; n++)
					b[n] = (byte)(nMsgLen >> (24 - 8 * n));		// Save message len

				System.arraycopy(emsg, 0, b, 22 + 3 * 6, emsg.length);
				
				for (int n = 0; n < 4; n++)
					b[22 + 2 * 6 + n] = (byte)(emsg.length >> (24 - 8 * n));		// Save text length
				 
				outTo.write(b);
				
			} catch(IOException ignore) {}
		}
	}
	

	public String getServletInfo()
	{
		return "JWebServerGateway";
	}




	private int nFactor[];

	private int toUnsigned(byte b)
	{
		int intByte;
		
		// Maps -128..-1 to 128..255, so each byte adds its 0..255 value.
		if		(b < 0)
			intByte = 256 + b;
		else
			intByte = b;
		
		return intByte;
	}

	private int BytesToInt(byte b[], int nOffset)
	{
		// A null or short array yields 0 instead of throwing.
		if (b == null) return 0;
		if (b.length < nOffset+4) return 0;

		int nVal = 0;
		// Big-endian: bytes 00 00 01 02 give 1*256 + 2 = 258. A first byte of 128 or more
		// overflows int to a negative value.
		int nFactor1 = nFactor[3];
		
		for (int n = 0; n < 4; n++) 
		{
			nVal += toUnsigned(b[nOffset+n]) * nFactor1;
			nFactor1 = (n > 2? 1: nFactor[2-n]);
		}
		
		return nVal;
	}


	// Called when the servlet is loaded
	//
	public void init( ServletConfig config ) throws ServletException
	{
		// Initialize status fields
		sLastRequest = "<None>";
		sStartedAt = new java.util.Date().toString();		
		
		// Get server name from servlet initialization parameters
		String hostName = config.getInitParameter("serverName");
		if (hostName != null && hostName.length() != 0)
			serverName = hostName;
		else
			serverName = "127.0.0.1";


		// Get server port from servlet initialization parameters
		// We use jdataserverPort if we can find it, otherwise 
		// we take serverPort.
		
		String portNum = config.getInitParameter("jdataserverPort");
		
		// jdataserverPort takes precedence over serverPort. A non-numeric value throws
		// NumberFormatException.
		if (portNum == null)
			portNum = config.getInitParameter("serverPort");

		if (portNum != null)
			nServerPort = Integer.parseInt(portNum);
		
		// Logging
		//
		String sLog = config.getInitParameter("logging");
		
		if(sLog != null)
		{
			int nLog = Integer.parseInt(sLog);
			
			if(nLog > 0)
				logFileName = "JWebServerGateway.txt";
		}
		else
		{
			// logFile is read only when "logging" is absent.
			sLog = config.getInitParameter("logFile");
			
			if(sLog != null && sLog.length() > 0)
				logFileName = sLog;
		}
		
		// Start with empty log file
		File f = new File(logFileName);
		// Removes the old log so each load starts with a fresh file.
		f.delete();

		Log("Starting JWebServerGateway.class initialization, version:" + sVersion);
		
		
		// Create array of powers of 256^n for conversion
		//
		nFactor = new int[4];
		// Gives nFactor = {1, 256, 65536, 16777216}. BytesToInt depends on this, so it must run
		// before any request is handled.
		int nA = 1;
		for (int n = 0; n < 4; n++) 
		{
			if (n > 0)
				nA *= 256;
			nFactor[n] = nA;
		}

		Log("Loaded");
	}


	// Called when the servlet is unloaded
	//
	public void destroy()
	{
		Log("UnLoaded");
	}


	private void Error(String sMsg)
	{
		Message("*** Error *** "+sMsg);
	}
	
	
	private void Log(String sMsg)
	{
		if(isLogging())
			Message(sMsg);
	}
	
	
	/**
	 * Synchronized so lines from concurrent requests do not interleave in the file.
	 */
	private synchronized void Message(String sMsg)
	{
		try {
			
			// Write message to command window
			// Write message to log file
			
			sMsg = (new Date().toString()) + " " + sMsg;
			System.out.println(sMsg);

			FileOutputStream out = new FileOutputStream(logFileName, true);
			
			byte[] buf = new byte[sMsg.length()];
			// This deprecated overload keeps only the low 8 bits of each char.
			sMsg.getBytes(0, sMsg.length(), buf, 0);

			out.write(buf);

			buf = new byte[2];
			// Each line ends with CR LF.
			buf[0] = 13;
			buf[1] = 10;

			out.write(buf);
			
			out.close();

		} catch(IOException ioe) {
			System.out.println("JWebServerGateway Log Exception:" + ioe.toString());
			System.out.println("Log message was:" + sMsg);
		}
	}
}
