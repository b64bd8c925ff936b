package com.zallevia.universalserver.messagePipes;

import com.zallevia.universalserver.UniversalServer;
import com.zallevia.universalserver.messageProcessors.MessageProcessor;

import java.net.Socket;

/**
 * the Raw service pipe factory method, that
 * creates instances of Message Pipes for Raw
 */
public class MessagePipeClassFactoryRaw extends MessagePipeClassFactory implements IMessagePipeClassFactory {

	public MessagePipe getMessagePipe(UniversalServer server, Socket socket, MessageProcessor processor){
		return new MessagePipeRaw(server,this,socket,processor);
	}
}
