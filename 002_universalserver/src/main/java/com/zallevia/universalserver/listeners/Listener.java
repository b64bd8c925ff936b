/*
 * Accepts TCP connections on one port on its own daemon thread and gives each socket to a
 * MessagePipe running on a new daemon thread, paired with a fresh MessageProcessor. The listener
 * definition node decides between a plain and an SSL socket. For protocol "ssl" or "https",
 * keystore and truststore settings are copied into the javax.net.ssl system properties before the
 * default SSL server socket factory is taken, and client authentication can be required. startUp
 * begins the accept loop. shutDown sets a volatile stop flag and then connects locally, so a
 * blocked accept returns and the loop exits, closing the server socket.
 */
package com.zallevia.universalserver.listeners;

import com.zallevia.universalserver.UniversalServer;
import com.zallevia.universalserver.messagePipes.IMessagePipeClassFactory;
import com.zallevia.universalserver.messagePipes.MessagePipe;
import com.zallevia.universalserver.messageProcessors.IMessageProcessorClassFactory;
import com.zallevia.universalserver.messageProcessors.MessageProcessor;
import com.zallevia.universalserver.util.DOM;
import com.zallevia.universalserver.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.w3c.dom.Node;

/**
 * <p>Creates and acts as a listener thread</p>
 * <p>Should be instantiated with a name, a reference to the parent UniversalServer instance, a port id,
 * the pipe and processor factories and the listener definition node
 * </p>
 */
public class Listener implements Runnable {


	/**
	 * Created in run() and closed in its finally block; null until creation succeeds.
	 */
	ServerSocket serverSocket;
	private Thread listenerThread; 
	int nPort; 	
	/**
	 * Volatile because shutDown writes it on the caller's thread while the listener thread reads
	 * it after each accept.
	 */
	volatile boolean bStop; 
	String name;
	UniversalServer parent;
	IMessagePipeClassFactory pipeClassFactory;
	IMessageProcessorClassFactory processorClassFactory;
	Node listenerNodeDefinition;
//--------------------------------------------------
/**
 * Creates the listener thread for the given port
 */
public Listener(String listenerName, UniversalServer parentServer, int listenerPort,IMessagePipeClassFactory pFactory, IMessageProcessorClassFactory mpFactory, Node listenerNodeDef  ) {
		name = listenerName;
		parent = parentServer;
		nPort = listenerPort;
		// The thread is created here but only started by startUp. As daemon it does not keep the
		// JVM alive, and Thread.start throws IllegalThreadStateException if startUp is called
		// twice.
		listenerThread = new Thread(this);
		listenerThread.setDaemon(true);
		pipeClassFactory = pFactory;
		processorClassFactory = mpFactory;
		listenerNodeDefinition = listenerNodeDef;
	} // Listener()

//---------------------------------------------------

private void showKeyStore(String label, KeyStore ks) {
	System.out.print("\nKEYSTORE:"+label+"--------------------------------  ");
	System.out.println(" Key Store Type:"+ks.getType());
	try {   
		for (Enumeration e = ks.aliases(); e.hasMoreElements();) {  
	    	Object alias = e.nextElement();
	    	System.out.print("  Alias:"+alias); 
		    System.out.print("  Is Trusted certificate entry:"+ks.isCertificateEntry((String)alias)); 
		    Certificate cert = ks.getCertificate((String)alias); 
			System.out.print("  AliasPublicKeyType:"+ cert.getPublicKey().getClass());
			RSAPublicKey pubKey = (RSAPublicKey) cert.getPublicKey();
			System.out.print("  KeyFormat:"+ pubKey.getFormat());

		    System.out.println();
	    	} // for
	    }
	catch (Exception ke) {
		ke.printStackTrace();
		}
	return;
	} // showKeyStore

	//---------------------------------------------------

	private  boolean isSSL(Node listenerNodeDef) {
		
		String protocol = DOM.childStringValue(listenerNodeDef,"protocol");
		// The match is exact and case-sensitive, so "SSL" or "Https" gives a plain socket.
		if (protocol != null 
				&& (protocol.equals("ssl") || protocol.equals("https"))) 
			{
			return true;
			}
		else {
			return false;
			}
		}
	//---------------------------------------------------

	private ServerSocketFactory getSocketFactory(Node listenerNodeDef) throws IOException {
		ServerSocketFactory sslFactory = null;
		
		// A null node gives the plain default factory; run() only calls this after isSSL returned
		// true.
		if (listenerNodeDef == null) {
			// use non-SSL factory
			sslFactory = ServerSocketFactory.getDefault();
			}
		else {
			// use SSL factory
			String kstPasswd = null;
			String kstFilename = null;
			
			// need to check data kstFilename could be from property too
			kstFilename = DOM.childStringValue(listenerNodeDef,"keyStore");
			// An empty or absent keyStore element leaves any existing property untouched, so a
			// value given at JVM startup still applies.
			if (kstFilename != null && kstFilename.length() > 0) {
				//check name		
				File keyStoreFile = new File(kstFilename);
				if (keyStoreFile.exists() == false) {
					// A missing keystore file is only logged here and does not stop the setup.
					Log.log("Keystore name:"+kstFilename+" not found. An empty keystore will be created",1, 400);
					}
						
				// These system properties are JVM-wide, so they are shared by every listener and
				// SSL user in the process.
				System.setProperty("javax.net.ssl.keyStore", kstFilename);
				}
			
			String kstPwFromListener = DOM.childStringValue(listenerNodeDef,"keyStorePassword");
			if (kstPwFromListener != null && kstPwFromListener.length() > 0) {
				System.setProperty("javax.net.ssl.keyStorePassword", kstPwFromListener);
				}
			
			// The effective property is checked, so either the listener node or the JVM startup
			// settings can supply it. An IOException here is caught in run(), which logs that the
			// listener failed to start.
			String kstFromSystem = System.getProperty("javax.net.ssl.keyStore");
			if (kstFromSystem == null || kstFromSystem.length()==0){
				throw new IOException("No value provided for the keystore name");
				}
			else {
				Log.log("Listener name ["+name+"] using keystore ["+kstFromSystem+"]", 1,500);
				kstPasswd = System.getProperty("javax.net.ssl.keyStorePassword");
				if (kstPasswd == null || kstPasswd.length()==0) {
					throw new IOException("No value provided for the keystore password");
					}
				}

			// Pick up trustStore
			String trustStoreName = DOM.childStringValue(listenerNodeDef,"trustStore");
			// The truststore and its password are optional; nothing fails if they are absent.
			if (trustStoreName != null && trustStoreName.length() > 0) {
				//check name		
				File truststoreFile = new File(trustStoreName);
				if (truststoreFile.exists() == false) {
					Log.log("Trustore name:"+trustStoreName+" not found. An empty trustore will be created",1, 400);
					}
						
				System.setProperty("javax.net.ssl.trustStore", trustStoreName);
				}
			
			String trustStorePw = DOM.childStringValue(listenerNodeDef,"trustStorePassword");
			if (trustStorePw != null && trustStorePw.length() > 0) {
				System.setProperty("javax.net.ssl.trustStorePassword", trustStorePw);
				}



			// The default SSL factory reads the javax.net.ssl properties set above.
			sslFactory = SSLServerSocketFactory.getDefault();
			} // if
		return sslFactory;
		} // getSocketFactory
		
	//---------------------------------------------------
	/** 
	 * Actual listener loop. Each accepted socket is passed, together with a reference to the parent server and a new
	 * MessageProcessor, to a MessagePipe running on its own daemon thread.
	*/

public void run() {
				
		try {
			if (isSSL(listenerNodeDefinition)) {
				ServerSocketFactory socketFactory = getSocketFactory(listenerNodeDefinition);
				serverSocket = socketFactory.createServerSocket(nPort);
				}
			else {
				serverSocket = new ServerSocket(nPort);
				}
				
			if (isSSL(listenerNodeDefinition)) {
				String needClientAuth = DOM.childStringValue(this.listenerNodeDefinition, "clientAuthenticationRequired");
				// Only the exact string "true" turns client authentication on. The cast holds
				// because the SSL branch above created this socket from an SSL factory.
				if (needClientAuth != null && needClientAuth.equals("true")) {
					// enable authorization
					((SSLServerSocket)serverSocket).setNeedClientAuth(true); 
					} // if clientauth
				} //if ssl
			
			// Used only for the start-up log line; a missing protocol shows as "raw".
			String listenerProtocol = Listener.getServiceProtocol(DOM.childStringValue(listenerNodeDefinition, "protocol"));
			Log.log("Listener name ["+name+"] starting on port:"+nPort+", Protocol:"+listenerProtocol
						+", SSL enabled:"+isSSL(listenerNodeDefinition), 2, 300); 

			while (true) {
				Log.log("Listener name ["+name+"] waiting for connections..",2, 600);
				// Blocks until a client connects or the socket fails.
				Socket socket = serverSocket.accept();

				// The flag is checked after accept, so the wake-up connection from shutDown is
				// closed here rather than handed to a pipe. Pipes already started keep running on
				// their own threads.
				if (bStop) {
					Log.log("stopped listening",2, 600);
					socket.close();
					break;
					}
				Log.log("Listener name ["+name+"] accepted connection on socket:"+socket,2, 600);
				// Each connection gets its own processor; none is shared between pipes.
				MessageProcessor messageProcessor = processorClassFactory.getMessageProcessor(parent);
				MessagePipe msgPipe = pipeClassFactory.getMessagePipe(parent, socket, messageProcessor);
				Thread pipeThread = new Thread(msgPipe);
				pipeThread.setDaemon(true);
				pipeThread.start();
				}
			} // try
		catch (IOException ioe) {
			 Log.log("Listener name '"+name+"' failed to start on port:"+nPort, 2, 400); 
			 ioe.printStackTrace();
			}
		finally {
			// frees the port, whether the loop stopped or accept() failed
			try {
				// The null check covers a socket that failed to be created.
				if (serverSocket != null) serverSocket.close();
				}
			catch (IOException ioe) {
				}
			}
		} // run()
	
//---------------------------------------------------

	/** called by the parent server to start the listener thread
	 * */
	public void startUp() throws IOException {
		listenerThread.start();
		return;
	} // startUp()
	
//---------------------------------------------------
	/** forces listener to stop accepting connections.
	 */
	public void shutDown() throws IOException {
		// The flag must be set before the wake-up connection, so the loop sees it once accept
		// returns. If nothing is listening on the port, the Socket constructor throws and the
		// IOException reaches the caller.
		bStop = true;
		// just to shake it awake so it can stop
		new Socket("localhost", nPort).close();
		Log.log("Socket closed",2, 600);
		return;
	} // shutDown()
	
//---------------------------------------------------
	public static String getServiceProtocol(String protocol) {
		// Null or empty maps to "raw"; any other value is returned unchanged.
		if (protocol == null || protocol.length()==0) {
			return "raw";
			}
		else {
			return protocol;
			}
		}
	//---------------------------------------------------	
	} // class Listener
