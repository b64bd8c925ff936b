package com.zallevia.universalserver.messagePipes;

import com.zallevia.universalserver.UniversalServer;
import com.zallevia.universalserver.messageProcessors.MessageProcessor;

import java.net.Socket;

/**
 * An interface that defines the Message Pipe factory methods,
 * used for creating instances of Message Pipes and keeping
 * message and byte statistics.
 */
public interface IMessagePipeClassFactory {
	public MessagePipe getMessagePipe(UniversalServer server, Socket socket,MessageProcessor processor );
	
	public void bumpMessageCount();
	public void addByteCount(int bytesIn, int bytesOut);
	public int getMessageCount();
	public int getByteCountIn();
	public int getByteCountOut();
}
