/*
 * Writes the admin page's table of services. It produces one row per listener, giving the
 * listener's name, port, protocol, processor and the message count from its pipe factory.
 */
package com.zallevia.universalserver.listeners;

import com.zallevia.universalserver.util.DOM;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

//=========================================================
/** The server's listeners, one per service
 */

public class ServicesList extends ArrayList<Listener> {
	//=========================================================
	public void describeServices(OutputStream os) throws IOException {
		os.write("<table border='1'><tr><th>Name</th><th>Port</th><th>Protocol</th><th>Processor</th><th>Messages</th></tr>".getBytes());
		for (Listener listener : this) {
			// The protocol goes through Listener.getServiceProtocol, as it does when
			// UniversalServer builds the listener. When a listener's definition node is null,
			// childStringValue returns null for its processor cell.
			os.write(("<tr><td>" + listener.name + "</td><td>" + listener.nPort + "</td><td>"
				+ Listener.getServiceProtocol(DOM.childStringValue(listener.listenerNodeDefinition, "protocol")) + "</td><td>"
				+ DOM.childStringValue(listener.listenerNodeDefinition, "processor") + "</td><td>"
				+ listener.pipeClassFactory.getMessageCount() + "</td></tr>").getBytes());
			} // for
		os.write("</table>".getBytes());
		} // describeServices()
	} // class ServicesList
