/*
 * Hands out JDBC connections per pool name and tenant and keeps returned ones for reuse. The
 * single instance is built on first use, loads /db.properties and its drivers. getConnection then
 * takes the newest connection freed under name plus tenant, or else opens one from the name's url
 * property with {tenantID} filled in.
 */
package common.db;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class DBConnectionManager
{
	private static DBConnectionManager instance;
	private Properties props = new Properties();
	private HashMap pools = new HashMap();

	private DBConnectionManager()
	{
		try
		{
			InputStream in = DBConnectionManager.class.getResourceAsStream("/db.properties");
			props.load(in);
			in.close();
			// An absent or empty drivers list splits to one empty string, which the length check
			// skips.
			String[] drivers = props.getProperty("drivers", "").trim().split("\\s+");
			for(int i = 0; i < drivers.length; i++)
			{
				if(drivers[i].length() > 0)
				{
					Class.forName(drivers[i]);
				}
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("db.properties: " + e.getMessage(), e);
		}
	}

	public static synchronized DBConnectionManager getInstance()
	{
		if(instance == null)
		{
			instance = new DBConnectionManager();
		}
		return instance;
	}

	public synchronized Connection getConnection(String name, String tenantID) throws SQLException
	{
		Vector free = (Vector)pools.get(name + tenantID);
		if(free != null && !free.isEmpty())
		{
			// Last in, first out: a freed connection is handed back as it is, without any check.
			return (Connection)free.remove(free.size() - 1);
		}
		return DriverManager.getConnection(props.getProperty(name + ".url").replace("{tenantID}", tenantID),
				props.getProperty(name + ".user", ""), props.getProperty(name + ".password", ""));
	}

	public synchronized void freeConnection(String poolName, Connection con)
	{
		Vector free = (Vector)pools.get(poolName);
		if(free == null)
		{
			free = new Vector();
			pools.put(poolName, free);
		}
		free.add(con);
	}
}
