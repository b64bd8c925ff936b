package com.zallevia.universalserver.messagePipes;

import com.zallevia.universalserver.UniversalServer;
import com.zallevia.universalserver.messageProcessors.MessageProcessor;
import com.zallevia.universalserver.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * a raw protocol implementation of MessagePipe used for converting input/output
 * data streams into a "raw" protocol. raw is defined as no protocol translation
 */
public class MessagePipeRaw extends MessagePipe {


	/**
	 * constructor, assign server, socket and messageprocessor
	 * @param server the main parent UniversalServer object
	 * @param factory the factory that created this pipe
	 * @param socket the incoming socket connection
	 * @param processor the MessageProcessor to invoke for this connection
	 */
	public MessagePipeRaw(UniversalServer server, IMessagePipeClassFactory factory,Socket socket, MessageProcessor processor) {
		super(server,factory,socket,processor);
	}

	protected void processInboundProtocolHeader(BufferedInputStream bis) throws IOException {
		//$$ raw DO NOTHING
	}
	
	protected void processOutboundProtocolHeader(OutputStream os) throws IOException {
		//$$ raw DO NOTHING
	}
	
	protected boolean needSocketClose(){
		return false;
	}
		
	/**
	 * given the socket in the constructor, invoke the 
	 * MessageProcessor associated with the requested service port,
	 * the implementation will depend on the "type" of socket, raw, http,..etc
	 */
	public void run() {
		try {
			// buffered so the first byte can be peeked and pushed back
			BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
			int ch=0;
			
			do {
				bis.mark(1);
				Log.log("Message Pipe reading client message..",2,600);
				try {
					if ((ch = bis.read())==-1){
						bis.close();
						bos.close();
						Log.log("Message Pipe encounted graceful EOT",2,600);
						break;
					}
					else {
						bis.reset();
					}
				}
				catch (IOException ex) {
					if (ex.getMessage().indexOf("Connection reset")>=0) {
						throw new SocketException("Connection reset. Socket has been closed prior to JDBC Connection."+
						"Use Connection.close() explicitly");						
					}
					else {
						ex.printStackTrace();
						try {
							processor.forceCloseConnection();
						}
						catch (Exception ex2) {ex2.printStackTrace();}
						//$$ default is just to break out of processor loop
						break;
					}
				}
				factory.bumpMessageCount();
				
				processInboundProtocolHeader(bis);
				
				processOutboundProtocolHeader(bos);
				processor.processMessage(bis,bos);
				bos.flush();
				if (needSocketClose()) {
					bos.close();
					break;
				}
				else if(processor.needsSocketClose()==true){
					bos.close();
					break;
				}
			} while (true);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		finally {
			try {
				socket.close();
				Log.log("Closed socket:"+socket,2,500);
			}
			catch (IOException ex) {}
		}
	}

	public void run_old () {
		try {
			BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
			BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
			
			do{
				processInboundProtocolHeader(bis);
				factory.bumpMessageCount();
				processor.processMessage(bis,bos);
				bos.flush();
				if ((needSocketClose()) || (processor.needsSocketClose()==true)){
					bos.close();
					break;
				}
			} while (true);
		} catch (IOException ioe) {
			if ( (ioe.getMessage().indexOf("Connection reset by peer")<0)
				 )  {
				ioe.printStackTrace();
			}
		}
		finally {
			try {
				socket.close();
				Log.log("Closed socket:"+socket,2,500);
			}
			catch (IOException ex) {}
		}
	}
}
