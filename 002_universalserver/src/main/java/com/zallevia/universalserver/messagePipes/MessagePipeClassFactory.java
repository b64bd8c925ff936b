package com.zallevia.universalserver.messagePipes;

/**
 * Base class of MessagePipe Factory method.
 * contains the basic statistics variables like message count
 * and bytes in/out
 */
public class MessagePipeClassFactory {
	private int messages;
	private int bytesIn;
	private int bytesOut;

		
	public synchronized void bumpMessageCount(){
		this.messages++;
	}
	
	public synchronized int getMessageCount(){
		return messages;
	}
	
	public synchronized void addByteCount(int bytesIn, int bytesOut){
		this.bytesIn=this.bytesIn+bytesIn;
		this.bytesOut=this.bytesOut+bytesOut;
	}
	
	public synchronized int getByteCountIn(){
		return bytesIn;
	}
	
	public synchronized int getByteCountOut(){
		return bytesOut;
	}
}
