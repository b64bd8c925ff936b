package com.zallevia.universalserver;

import com.zallevia.universalserver.util.DOM;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

//=========================================================
/** The server's configuration, loaded from its XML file
 */

public class ServerProperties {
	/**
	 * The configuration's root element; its children are logLevel, license and one listener per service.
	 */
	public Element root;

	public ServerProperties(String fileName) throws Exception {
		root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
		}

	//=========================================================
	public void describeLicense(OutputStream os) throws IOException {
		String license = DOM.childStringValue(root, "license");
		if (license == null || license.length() == 0) {
			license = "No license given";
			}
		os.write(("<br>License:" + license).getBytes());
		} // describeLicense()
	} // class ServerProperties
