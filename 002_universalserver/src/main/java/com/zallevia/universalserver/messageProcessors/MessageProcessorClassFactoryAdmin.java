package com.zallevia.universalserver.messageProcessors;

import com.zallevia.universalserver.UniversalServer;

/**
 * Factory method for the SimpleAdmin
 * on http
 */
public class MessageProcessorClassFactoryAdmin implements IMessageProcessorClassFactory {

	public MessageProcessor getMessageProcessor(UniversalServer server) {
		return new MessageProcessorAdmin(server);
	}
}
