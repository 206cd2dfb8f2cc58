/*
 * Prints one line to standard error: current time, level, ip, user, then className.method, a colon
 * and message.
 */
package common.log;

import java.sql.Timestamp;

public class Logger
{
	public void writeLog(String level, String ip, String user, String className, String method, String message)
	{
		System.err.println(new Timestamp(System.currentTimeMillis()) + " " + level + " " + ip + " " + user + " "
				+ className + "." + method + ": " + message);
	}
}
