package com.zallevia.universalserver;

import com.zallevia.universalserver.jdbc.ConnectionPools;
import com.zallevia.universalserver.listeners.Listener;
import com.zallevia.universalserver.listeners.ServicesList;
import com.zallevia.universalserver.messagePipes.IMessagePipeClassFactory;
import com.zallevia.universalserver.messagePipes.MessagePipeClassFactoryHTTP;
import com.zallevia.universalserver.messagePipes.MessagePipeClassFactoryRaw;
import com.zallevia.universalserver.messageProcessors.IMessageProcessorClassFactory;
import com.zallevia.universalserver.messageProcessors.MessageProcessorClassFactoryAdmin;
import com.zallevia.universalserver.messageProcessors.MessageProcessorClassFactoryJDBC;
import com.zallevia.universalserver.util.DOM;
import com.zallevia.universalserver.util.Log;

import java.io.IOException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//=========================================================
/** The program's start: reads the configuration and runs a Listener for each of its listener elements.
 * <p>The listener's protocol picks the pipe: none, raw or ssl give a raw pipe, http or https an HTTP pipe.
 * Its processor picks the service: jdbc or admin.</p>
 */

public class UniversalServer {
	public String propertiesProductName = "UniversalServer";
	public String productVersion = "1.0";
	public ServerProperties serverProperties;
	public ServicesList servicesList = new ServicesList();
	public ConnectionPools connectionPools = new ConnectionPools();

	public UniversalServer(String configFileName) throws Exception {
		serverProperties = new ServerProperties(configFileName);
		String logLevel = DOM.childStringValue(serverProperties.root, "logLevel");
		if (logLevel != null) {
			Log.logLevel = Integer.parseInt(logLevel);
			}
		NodeList listenerNodes = serverProperties.root.getElementsByTagName("listener");
		for (int i = 0; i < listenerNodes.getLength(); i++) {
			Node node = listenerNodes.item(i);
			String protocol = Listener.getServiceProtocol(DOM.childStringValue(node, "protocol"));
			IMessagePipeClassFactory pipeFactory;
			if (protocol.equals("none") || protocol.equals("raw") || protocol.equals("ssl")) {
				pipeFactory = new MessagePipeClassFactoryRaw();
				}
			else if (protocol.equals("http") || protocol.equals("https")) {
				pipeFactory = new MessagePipeClassFactoryHTTP();
				}
			else {
				throw new Exception("Unknown listener protocol:" + protocol);
				}
			String processor = DOM.childStringValue(node, "processor");
			IMessageProcessorClassFactory processorFactory;
			if ("jdbc".equals(processor)) {
				processorFactory = new MessageProcessorClassFactoryJDBC();
				}
			else if ("admin".equals(processor)) {
				processorFactory = new MessageProcessorClassFactoryAdmin();
				}
			else {
				throw new Exception("Unknown listener processor:" + processor);
				}
			servicesList.add(new Listener(DOM.childStringValue(node, "name"), this,
				Integer.parseInt(DOM.childStringValue(node, "port")), pipeFactory, processorFactory, node));
			} // for
		} // UniversalServer()

	//=========================================================
	public void startUp() throws IOException {
		for (Listener listener : servicesList) {
			listener.startUp();
			}
		} // startUp()

	//=========================================================
	public static void main(String[] args) throws Exception {
		final UniversalServer server = new UniversalServer(args.length > 0 ? args[0] : "UniversalServer.xml");
		server.startUp();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				for (Listener listener : server.servicesList) {
					try {
						listener.shutDown();
						}
					catch (IOException ioe) {
						// that listener is not accepting any more
						}
					} // for
				}
			});
		// the listener threads are daemons, so this thread keeps the server up until the JVM stops
		Thread.currentThread().join();
		} // main()
	} // class UniversalServer
