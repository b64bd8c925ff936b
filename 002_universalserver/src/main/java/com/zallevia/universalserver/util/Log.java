package com.zallevia.universalserver.util;

import java.util.Date;

//=========================================================
/** Writes server messages to standard output.
 * <p>A message is printed when its level is at most logLevel: 1-2 for listener events, 6 for each JDBC message.</p>
 */

public class Log {
	/**
	 * Set from the configuration's logLevel element.
	 */
	public static int logLevel = 2;

	//=========================================================
	public static void log(String message, int level, int code) {
		if (level <= logLevel) {
			System.out.println(new Date() + " [" + code + "] " + message);
			}
		} // log()

	//=========================================================
	public static void printStackTrace(int level, Exception e) {
		if (level <= logLevel) {
			System.out.print(new Date() + " ");
			e.printStackTrace(System.out);
			}
		} // printStackTrace()
	} // class Log
