package com.zallevia.universalserver.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

//=========================================================
/** Facts about the machine the server runs on
 */

public class Util {
	//=========================================================
	public static String getMachineName() {
		try {
			return InetAddress.getLocalHost().getHostName();
			}
		catch (UnknownHostException uhe) {
			return "unknown";
			}
		} // getMachineName()
	} // class Util
