package com.zallevia.universalserver.util;

import org.w3c.dom.Node;

//=========================================================
/** Helpers for reading the configuration's DOM tree
 */

public class DOM {
	//=========================================================
	/** Trimmed text of the first child element called name, or null when the node is null or has none
	 */
	public static String childStringValue(Node node, String name) {
		if (node == null) return null;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
				return child.getTextContent().trim();
				}
			} // for
		return null;
		} // childStringValue()
	} // class DOM
