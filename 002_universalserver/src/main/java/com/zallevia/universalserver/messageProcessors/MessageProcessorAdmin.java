package com.zallevia.universalserver.messageProcessors;

import com.zallevia.universalserver.UniversalServer;
import com.zallevia.universalserver.util.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * A simple interface for dumping the server configuration 
 * using HTTP. Can used to return HTML instead of
 * simple text
 */
public class MessageProcessorAdmin extends MessageProcessor {

	/**
	 * reference to the parent UniversalServer to read from
	 */
	public MessageProcessorAdmin(UniversalServer server) {
		this.server=server;
	}

	/**
	 * currently a NO-OP
	 */
	public void forceCloseConnection() {
		
	}
	
	/**
	 * returns always false, ie, the messages lengths are not
	 * expected or prefixed in the return data
	 */
	public boolean messageSizeIsPrefix() {
		return false;
	}
	
	/**
	 * always a "one" time message for this service, no
	 * specialized dispatcher
	 */
	public boolean needsSocketClose(){
		return true;
	}
	
	/**
	 * reads from the UniversalServer reference, converts properties and
	 * information to text/html for reading back using the
	 * OutputStream.write() method
	 */
	public void processMessage(BufferedInputStream in, OutputStream os) throws IOException {
		os.write(("<HTML><h2>"+server.propertiesProductName+"</h2>").getBytes());
		os.write(("Version:"+server.productVersion+"<br>").getBytes());
		os.write(("System Time:"+(new Date(System.currentTimeMillis()))).getBytes());
		os.write(("<h3>License</h3>").getBytes());
		os.write(("Running on MachineName:"+Util.getMachineName()).getBytes());
		if (server.serverProperties!=null) {
			server.serverProperties.describeLicense(os);
		}
		if (server.servicesList!=null) {
			os.write(("<h3>Services</h3>").getBytes());
			server.servicesList.describeServices(os);
		}
		if (server.connectionPools!=null) {
			os.write(("<h3>Connection Pools</h3>").getBytes());
			server.connectionPools.describePools(os);
		}
		os.write(("</HTML>").getBytes());
	}
}
