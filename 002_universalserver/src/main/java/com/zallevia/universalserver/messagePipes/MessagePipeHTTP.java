package com.zallevia.universalserver.messagePipes;

import com.zallevia.universalserver.UniversalServer;
import com.zallevia.universalserver.messageProcessors.MessageProcessor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * an http protocol implementation of MessagePipe used for converting input/output
 * data streams into a http protocols. 
 */
public class MessagePipeHTTP extends MessagePipeRaw {

	static byte[] crlf = new byte[2];
		static {
  			crlf[0]=13;
  			crlf[1]=10;
  		}
		

	/**
	 * constructor, assign server, socket and messageprocessor
	 * @param server the main parent UniversalServer object
	 * @param factory the factory that created this pipe
	 * @param socket the incoming socket connection
	 * @param processor the MessageProcessor to invoke for this connection
	 */
	public MessagePipeHTTP(UniversalServer server,IMessagePipeClassFactory factory, Socket socket, MessageProcessor processor) {
		super(server,factory,socket,processor);
	}

	protected void processInboundProtocolHeader(BufferedInputStream bis) throws IOException {
		//$$ discard the 1st 'G'
		bis.read();
		int gotCR=0;
		int gotLF=0;
		//$$ header ends after two CRs and two LFs with nothing else between
		while (gotCR<2 || gotLF<2) {
			int ch = bis.read();
			if (ch == -1) {
				break;
			}
			if (ch == 13) {
			 gotCR++;
			}
			else if (ch == 10) {
					gotLF++;
			}
			else {
					gotCR=0;
					gotLF=0;
			}
			
		}
	}
	
	protected boolean needSocketClose(){
		return true;
	}
	
	protected void processOutboundProtocolHeader(OutputStream os) throws IOException {
		os.write("HTTP/1.0 200 OK".getBytes());
		os.write(crlf);
		os.write("Content-Type: text/html".getBytes());
		//$$ blank line
		os.write(crlf);
		os.write(crlf);

	}
	
}
