/*
 * Finds the place name for a dotted IPv4 address by its numeric range in ts_iplib, using the
 * tenant's enter pool.
 */
package staticobject;

import common.db.DBManipulation1;

import java.util.ArrayList;

public class IPlibrary
{
	public IPlibrary()
	{
	}

	//根据IP地址在ts_iplib中查找所在地
	public String getCountryByIp(String tenantID, String ip) throws Exception
	{
		if(ip == null || !ip.trim().matches("\\d{1,3}(\\.\\d{1,3}){3}"))
		{
			return "";
		}
		String[] parts = ip.trim().split("\\.");
		long ipNum = 0;
		for(int i = 0; i < parts.length; i++)
		{
			ipNum = ipNum * 256 + Long.parseLong(parts[i]);
		}

		DBManipulation1 dbManipulation = new DBManipulation1("enter", tenantID);
		try
		{
			ArrayList list = dbManipulation.execSQL(" select c_country from ts_iplib "+
					" where c_ipsta <= "+ipNum+" and c_ipend >= "+ipNum, 1);
			// An address that falls in no range gives an empty string, the same as a malformed
			// one.
			return list.isEmpty() ? "" : (String)((ArrayList)list.get(0)).get(0);
		}
		finally
		{
			dbManipulation.disConnect();
		}
	}
}
