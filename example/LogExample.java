import garnolia.LogManSesEJBBean;

import java.sql.Timestamp;
import java.util.HashMap;

// Logs a few logins and logouts for tenant "demo" on the stand-in database, then reads them back.
public class LogExample
{
	public static void main(String[] args)
	{
		LogManSesEJBBean bean = new LogManSesEJBBean();
		long now = System.currentTimeMillis();
		// Entries are a second apart, so newest-first reads put u1's logout first.
		bean.logOpr("demo", new Timestamp(now - 3000), "u1", "m1", "进入系统", "L", "192.168.1.5");
		bean.logOpr("demo", new Timestamp(now - 2000), "u2", "m1", "进入系统", "L", "127.0.0.1");
		bean.logOpr("demo", new Timestamp(now - 1000), "u1", "m1", "退出系统", "L", "192.168.1.5");
		// The paged form returns that page's rows together with the total count.
		System.out.println("getLogLstEx(demo, L, 2, 1): " + bean.getLogLstEx("demo", "L", 2, 1));
		HashMap hm = new HashMap();
		hm.put("tenantID", "demo");
		System.out.println("getLogInfoToday: " + bean.getLogInfoToday(hm));
	}
}
