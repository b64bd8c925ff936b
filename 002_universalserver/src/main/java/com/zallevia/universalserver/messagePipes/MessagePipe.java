package com.zallevia.universalserver.messagePipes;

import com.zallevia.universalserver.UniversalServer;
import com.zallevia.universalserver.messageProcessors.MessageProcessor;

import java.net.Socket;

/**
 * abstract base protocol driver used for converting input/output
 * data streams into a given protocol.
 */
public abstract class MessagePipe implements Runnable {

	protected Socket socket;
	protected UniversalServer server;
	protected MessageProcessor processor;
	protected IMessagePipeClassFactory factory;
	
	/**
	 * constructor, assign server, socket and messageprocessor
	 * @param server the main parent UniversalServer object
	 * @param factory the factory that created this pipe
	 * @param s the incoming socket connection
	 * @param processor the MessageProcessor to invoke for this connection
	 */
	public MessagePipe(UniversalServer server, IMessagePipeClassFactory factory,Socket s,MessageProcessor processor) {
		this.server=server;
		this.socket=s;
		this.processor=processor;
		this.factory=factory;
	}
				
	/**
	 * given the socket in the constructor, invoke the 
	 * MessageProcessor associated with the requested service port,
	 * the implementation will depend on the "type" of socket, raw, http,..etc
	 */
	public abstract void run();
}
