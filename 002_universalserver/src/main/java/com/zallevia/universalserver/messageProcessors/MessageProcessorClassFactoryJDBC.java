package com.zallevia.universalserver.messageProcessors;

import com.zallevia.universalserver.UniversalServer;

/**
 * Factory method for the JDBC Dispatcher implementations
 * defined in this framework
 */
public class MessageProcessorClassFactoryJDBC implements IMessageProcessorClassFactory {

	public MessageProcessor getMessageProcessor(UniversalServer server) {
		return new MessageProcessorJDBC(server);
	}

}
