package com.zallevia.universalserver.messagePipes;

import com.zallevia.universalserver.UniversalServer;
import com.zallevia.universalserver.messageProcessors.MessageProcessor;

import java.net.Socket;

/**
 * the Http service pipe factory method, that
 * creates instances of Message Pipes for HTTP
 */
public class MessagePipeClassFactoryHTTP extends MessagePipeClassFactory implements IMessagePipeClassFactory {

	public MessagePipe getMessagePipe(UniversalServer server, Socket socket, MessageProcessor processor){
		return new MessagePipeHTTP(server,this,socket,processor);
	}
}
