// Stands in for the SAP SQL Anywhere server, which cannot be had here: a JDBC driver for urls
// "jdbc:standin:..." that opens "jdbc:h2:..." with H2 and rewrites, in the SQL handed to
// prepareStatement and prepareCall, the two forms where SQL Anywhere and H2 differ.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlAnywhereStandIn extends org.h2.Driver
{
	private static final String PREFIX = "jdbc:standin:";
	private static final Pattern TOP = Pattern.compile("\\btop (\\d+) start at +(\\d+)\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern CONVERT = Pattern.compile("convert\\(char,(.+?),112\\)", Pattern.CASE_INSENSITIVE);

	static
	{
		try
		{
			DriverManager.registerDriver(new SqlAnywhereStandIn());
		}
		catch(SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if(!acceptsURL(url))
		{
			return null;
		}
		Connection h2 = super.connect("jdbc:h2:" + url.substring(PREFIX.length()), info);
		return (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class},
				(proxy, method, args) ->
				{
					if((method.getName().equals("prepareStatement") || method.getName().equals("prepareCall"))
							&& args[0] instanceof String)
					{
						args[0] = rewrite((String)args[0]);
					}
					try
					{
						return method.invoke(h2, args);
					}
					catch(InvocationTargetException e)
					{
						throw e.getCause();
					}
				});
	}

	static String rewrite(String sql)
	{
		sql = CONVERT.matcher(sql).replaceAll("formatdatetime($1,'yyyyMMdd')");
		Matcher top = TOP.matcher(sql);
		// Only the first TOP is rewritten, and its paging moves to the statement's end; SQL
		// Anywhere pages the select that holds it.
		if(top.find())
		{
			long count = Long.parseLong(top.group(1));
			long start = Long.parseLong(top.group(2));
			sql = sql.substring(0, top.start()) + sql.substring(top.end())
					+ " offset " + (start - 1) + " rows fetch next " + count + " rows only";
		}
		return sql;
	}
}
