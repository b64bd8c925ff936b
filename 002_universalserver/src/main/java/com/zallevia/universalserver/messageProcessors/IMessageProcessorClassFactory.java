package com.zallevia.universalserver.messageProcessors;

import com.zallevia.universalserver.UniversalServer;

/**
 * Provides abstract methods for MessageProcessor instances and
 * MessagePipes. Used by UniversalServer for defining service ports
 * and services
 */
public interface IMessageProcessorClassFactory {
	public MessageProcessor getMessageProcessor(UniversalServer server);
}
