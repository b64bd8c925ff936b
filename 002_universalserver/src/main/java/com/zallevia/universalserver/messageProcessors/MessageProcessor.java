package com.zallevia.universalserver.messageProcessors;

import com.zallevia.universalserver.UniversalServer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstract base class of MessageProcessors that
 * handle the process of reading the stream(inputstream)
 * and writing back the processed result (OutputStream)
 */
public abstract class MessageProcessor {
	protected UniversalServer server;
	
	/**
	 * used by MessagePipes to read data from the stream and write
	 * back (flush) the result to the OutputStream
	 */
	public abstract void processMessage(BufferedInputStream stream, OutputStream os) throws IOException;
	
	/**
	 * MessagePipes can query the MessageProcessor to determine if the
	 * message size of each packet should not be included, ie, specified
	 * in the protocol, into the Stream returned, ie, prefixed.
	 */
	public abstract boolean messageSizeIsPrefix();

	/***
	 * Used when the input and output is in "burst" mode, where each stream can be closed
	 */
	public abstract boolean needsSocketClose();
	
	/**
	 * forcable close this connection, including any stranded sessions, active
	 * connection instances/objects
	 */
	public abstract void forceCloseConnection() throws IOException;
}
