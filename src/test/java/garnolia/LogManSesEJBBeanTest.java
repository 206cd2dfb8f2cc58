/*
 * Checks LogManSesEJBBean against databases reached through DBConnectionManager's enter and usr
 * pools. Each test uses its own tenant id, and one test checks that another tenant sees none of
 * its rows. Helpers log rows a set number of milliseconds before now, seed user and module tables
 * for joins, and build parameter maps. now is cut to whole seconds because stored times are
 * expected to hold seconds only.
 */
package garnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import common.db.DBConnectionManager;
import common.db.DBManipulation1;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.ejb.EJBException;

import org.junit.Test;

public class LogManSesEJBBeanTest
{
	static final String IN = "进入系统";
	static final String OUT = "退出系统";
	static final long DAY = 24 * 3600 * 1000L;
	LogManSesEJBBean bean = new LogManSesEJBBean();
	long now = System.currentTimeMillis() / 1000 * 1000;

	Timestamp ago(long millis)
	{
		return new Timestamp(now - millis);
	}

	String text(long millisAgo)
	{
		// Timestamp.toString starts with yyyy-mm-dd hh:mm:ss, so the first 19 characters give the
		// time to the second.
		return ago(millisAgo).toString().substring(0, 19);
	}

	void log(String t, long millisAgo, String usr, String oprcnt, String ip)
	{
		bean.logOpr(t, ago(millisAgo), usr, "m1", oprcnt, "L", ip);
	}

	static void exec(String pool, String t, String... sqls) throws Exception
	{
		Connection con = DBConnectionManager.getInstance().getConnection(pool, t);
		for(String sql : sqls)
		{
			con.prepareStatement(sql).executeUpdate();
		}
		// Freed under pool plus tenant, the same key getConnection reads, so the bean can reuse
		// this connection.
		DBConnectionManager.getInstance().freeConnection(pool + t, con);
	}

	static void names(String t) throws Exception
	{
		// Users u1 and u2 with staff numbers s1 and s2, plus module m1, give the names Ann, Bob
		// and Login that the joining queries return.
		exec("enter", t, "insert into ts_usr values('u1','Ann','U','s1','T'),('u2','Bob','U','s2','F')",
				"insert into ts_modcst values('m1','Login')");
	}

	static HashMap hm(Object... kv)
	{
		HashMap hm = new HashMap();
		// Arguments alternate between key and value.
		for(int i = 0; i < kv.length; i += 2)
		{
			hm.put(kv[i], kv[i + 1]);
		}
		return hm;
	}

	@Test
	public void setServiceAddressAndUserAreOnEveryErrorLine()
	{
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		// Captures standard error, where Logger writes, and restores the old stream in finally so
		// later tests still print.
		System.setErr(new PrintStream(err, true));
		try
		{
			bean.setService("tErr", "127.0.0.1", "admin");
			// A null time is expected to make logOpr throw EJBException after it logs the address
			// and user given to setService.
			bean.logOpr("tErr", null, "u1", "m1", IN, "L", "");
			fail("no EJBException");
		}
		catch(EJBException expected)
		{
		}
		finally
		{
			System.setErr(old);
		}
		assertTrue(err.toString(), err.toString().contains("127.0.0.1 admin LogManSesEJBBean.logOpr"));
	}

	@Test
	public void logOprWritesSecondsAndAddressForItsTenantOnly()
	{
		Timestamp time = ago(0);
		// The stored time is expected to drop this fraction of a second.
		time.setNanos(123000000);
		bean.logOpr("tOpr", time, "u1", "m1", IN, "L", "127.0.0.2");
		// Nine columns: time, module, user, content, type, three empty fields, then ip.
		assertEquals(Arrays.asList(text(0), "m1", "u1", IN, "L", "", "", "", "127.0.0.2"),
				new ArrayList(bean.getLogLstEx("tOpr", "L")));
		assertTrue(bean.getLogLstEx("tOprOther", "L").isEmpty());
	}

	@Test
	public void logOprWithErrorGoesToTheArchive() throws Exception
	{
		names("tArc9");
		// The three trailing arguments are an error id, a message and a detail. They are expected
		// in ts_logarc and not in ts_log.
		bean.logOpr("tArc9", ago(0), "u1", "m1", "save", "E", "e1", "msg", "detail");
		assertEquals(Arrays.asList(ago(0), "u1", "Ann", "Login", "save"), bean.getLogArcLst("tArc9", "E"));
		DBManipulation1 db = new DBManipulation1("enter", "tArc9");
		assertEquals(Arrays.asList(Arrays.asList("e1", "msg", "detail")),
				db.execSQL("select c_err_id,c_errmsg,c_errmsgdtl from ts_logarc", 3));
		db.disConnect();
		assertTrue(bean.getLogLstEx("tArc9", "E").isEmpty());
	}

	@Test
	public void getLogLstJoinsNamesNewestFirst() throws Exception
	{
		names("tLst");
		log("tLst", 60000, "u1", IN, "");
		log("tLst", 0, "u2", OUT, "");
		bean.logOpr("tLst", ago(0), "u1", "m1", IN, "X", "");
		// A flat list with five values per row (time, user id, user name, module name, content),
		// newest first; the type X row is left out.
		assertEquals(Arrays.asList(ago(0), "u2", "Bob", "Login", OUT, ago(60000), "u1", "Ann", "Login", IN),
				bean.getLogLst("tLst", "L"));
	}

	@Test
	public void getLogLstExGivesNineColumnsOfItsTypeNewestFirst()
	{
		log("tLstEx", 60000, "u1", IN, "a");
		log("tLstEx", 0, "u2", OUT, "b");
		bean.logOpr("tLstEx", ago(0), "u3", "m1", IN, "X", "");
		Vector rows = (Vector)bean.getLogLstEx("tLstEx", "L");
		// Two rows of nine values each: indexes 2 and 11 are the user ids, and 8 and 17 are the
		// ips.
		assertEquals(18, rows.size());
		assertEquals(Arrays.asList("u2", "b", "u1", "a"), Arrays.asList(rows.get(2), rows.get(8), rows.get(11), rows.get(17)));
	}

	@Test
	public void getLogLstExPagedGivesOnePageAndTheTotal()
	{
		for(int i = 1; i <= 5; i++)
		{
			// User ui is logged i seconds ago, so newest first runs u1 to u5.
			log("tPage", i * 1000, "u" + i, IN, "");
		}
		ArrayList page = new ArrayList(bean.getLogLstEx("tPage", "L", 2, 2));
		Vector rows = (Vector)page.get(0);
		// With both paging arguments set to 2, the page holds the third and fourth newest rows, u3
		// and u4. The second element is the total, 5, as a string.
		assertEquals(Arrays.asList(18, "u3", "u4", "5"), Arrays.asList(rows.size(), rows.get(2), rows.get(11), page.get(1)));
	}

	@Test
	public void arcLogMovesThisWeekToTheArchive() throws Exception
	{
		names("tArc");
		log("tArc", 3600000, "u1", IN, "");
		log("tArc", 10 * DAY, "u2", OUT, "");
		// The hour-old row is expected to move to the archive, while the ten-day-old row stays in
		// ts_log.
		assertTrue(bean.arcLog("tArc"));
		assertEquals(Arrays.asList(ago(3600000), "u1", "Ann", "Login", IN), bean.getLogArcLst("tArc", "L"));
		assertEquals(Arrays.asList(ago(10 * DAY), "u2", "Bob", "Login", OUT), bean.getLogLst("tArc", "L"));
	}

	@Test
	public void getLogInfoFiltersByUsersWordsAndDates()
	{
		log("tInfo", 3 * DAY, "u1", IN, "");
		log("tInfo", DAY, "u1", OUT, "");
		log("tInfo", 0, "u2", IN, "");
		log("tInfo", 0, "u3", IN, "");
		String d3 = LocalDate.now().minusDays(3).toString(), d2 = LocalDate.now().minusDays(2).toString();
		// The quotes inside the user value name u1 and u2 together, so u3 is left out. An empty
		// word list applies no content filter, so three rows match.
		HashMap hm = hm("tenantID", "tInfo", "c_usr_id", "u1','u2", "c_oprcnt", new ArrayList(), "oderBy", "c_opetim desc",
				"paging", "");
		assertEquals(3, bean.getLogInfo(hm).size());
		// The first word occurs in IN but not in OUT, and the second occurs in neither, so only
		// logins remain, newest first.
		hm.put("c_oprcnt", new ArrayList(Arrays.asList("进入", "登录")));
		assertEquals(Arrays.asList(Arrays.asList("u2", text(0), IN),
				Arrays.asList("u1", text(3 * DAY), IN)), bean.getLogInfo(hm));
		hm.put("startDate", d3);
		hm.put("endDate", d2);
		// From d3 to d2, only the three-day-old login matches.
		assertEquals(Arrays.asList(Arrays.asList("u1", text(3 * DAY), IN)), bean.getLogInfo(hm));
		hm.put("endDate", d3);
		hm.put("c_oprcnt", new ArrayList());
		hm.put("paging", "top 1 start at 2");
		// Expects the second newest of the three u1 and u2 rows, which is the one-day-old logout.
		assertEquals(Arrays.asList(Arrays.asList("u1", text(DAY), OUT)), bean.getLogInfo(hm));
		log("tInfo", 0, "o'neil", "it's saved", "");
		hm = hm("tenantID", "tInfo", "c_usr_id", "o'neil", "c_oprcnt", new ArrayList(Arrays.asList("it's")), "oderBy", "c_opetim",
				"paging", "");
		// Apostrophes in both the user id and the word must still match.
		assertEquals(Arrays.asList(Arrays.asList("o'neil", text(0), "it's saved")), bean.getLogInfo(hm));
	}

	@Test
	public void getLogInfoGroupGivesEachUsersLastLogin() throws Exception
	{
		log("tGroup", 7200000, "u1", IN, "127.0.0.3");
		log("tGroup", 3600000, "u1", IN, "127.0.0.4");
		log("tGroup", 0, "u1", OUT, "127.0.0.5");
		log("tGroup", 0, "u2", IN, "127.0.0.6");
		HashMap hm = hm("tenantID", "tGroup", "c_usr_ids", "u1");
		// The value is time, a semicolon, then ip, taken from u1's last IN row, which is the
		// hour-old one; the later logout is not used.
		assertEquals(hm("u1", text(3600000) + ";127.0.0.4"), bean.getLogInfoGroup(hm));
		hm.remove("c_usr_ids");
		assertEquals(2, bean.getLogInfoGroup(hm).size());
		// SQL doubles the apostrophe. The row has no ip, so the value ends in an empty part after
		// the semicolon.
		exec("enter", "tGroup", "insert into ts_log(c_opetim,c_usr_id,c_oprcnt) values('" + text(0) + "','o''neil','" + IN + "')");
		assertEquals(hm("o'neil", text(0) + ";"), bean.getLogInfoGroup(hm("tenantID", "tGroup", "c_usr_ids", "o'neil")));
	}

	@Test
	public void getLogInfoGroupListCountsTodaysLoginsAndLogouts()
	{
		log("tGList", 2 * DAY, "u1", IN, "");
		log("tGList", 2000, "u1", IN, "");
		log("tGList", 1000, "u2", "save", "");
		log("tGList", 0, "u1", OUT, "");
		HashMap res = bean.getLogInfoGroupList(hm("tenantID", "tGList"));
		// Only today's IN and OUT rows are listed, oldest first. The two-day-old login and the
		// save row are left out; count then gives rows per user.
		assertEquals(Arrays.asList(Arrays.asList("u1", text(2000), IN),
				Arrays.asList("u1", text(0), OUT)), res.get("list"));
		assertEquals(hm("u1", 2), res.get("count"));
		log("tGList", 0, "o'neil", IN, "");
		assertEquals(hm("o'neil", 1), bean.getLogInfoGroupList(hm("tenantID", "tGList", "c_usr_ids", "o'neil")).get("count"));
	}

	@Test
	public void getLogInfoTodayGivesTodaysUsers()
	{
		log("tToday", 2 * DAY, "u1", IN, "");
		log("tToday", 0, "u2", OUT, "");
		log("tToday", 0, "u3", "save", "");
		// u1 logged two days ago and u3's content is neither IN nor OUT, so only u2 remains.
		assertEquals(Arrays.asList(Arrays.asList("u2")), bean.getLogInfoToday(hm("tenantID", "tToday")));
	}

	@Test
	public void getUsrLoginInfoDetailShowsPlacesForOneUserOrAll() throws Exception
	{
		exec("enter", "tDetail", "insert into ts_iplib values(3232235520, 3232301055, '局域网')");
		log("tDetail", 2000, "u1", IN, "192.168.1.5");
		log("tDetail", 1000, "u1", OUT, "8.8.8.8");
		log("tDetail", 0, "u2", IN, "");
		log("tDetail", 2 * DAY, "u1", IN, "");
		HashMap all = bean.getUsrLoginInfoDetail(hm("tenantID", "tDetail"));
		List list = (List)all.get("list");
		// Today's three rows, newest first: a missing ip stays empty, an unmatched ip stays bare,
		// and a matched ip gets its place in parentheses.
		assertEquals(Arrays.asList(3, "", "8.8.8.8", "192.168.1.5(局域网)"), Arrays.asList(all.get("count"),
				((HashMap)list.get(0)).get("ipaddr"), ((HashMap)list.get(1)).get("ipaddr"), ((HashMap)list.get(2)).get("ipaddr")));
		HashMap one = bean.getUsrLoginInfoDetail(hm("tenantID", "tDetail", "id", "u1"));
		assertEquals(2, one.get("count"));
		// Filtered to u1, two rows remain, and the older one is at index 1.
		assertEquals(hm("usr_id", "u1", "opetim", text(2000), "oprcnt", IN,
				"ipaddr", "192.168.1.5(局域网)"), ((List)one.get("list")).get(1));
		log("tDetail", 0, "o'neil", IN, "");
		assertEquals(1, bean.getUsrLoginInfoDetail(hm("tenantID", "tDetail", "id", "o'neil")).get("count"));
	}

	@Test
	public void getOnJobStaffChoosesStaffSearchesAndPages() throws Exception
	{
		exec("usr", "tStaff", "insert into ta_dptcod values('d1','Sales')",
				"insert into ta_stfcod values('s1','Ann Lee','d1','Y'),('s2','Bob Lee','d1','Y'),('s3','Cat Wu','d1','Y'),"
				+ "('s4','Dan Lee','d1','N'),('s5','Eve O''Brien','d1','Y')");
		// colName picks the returned columns: here the staff number and the department name.
		HashMap hm = hm("tenantID", "tStaff", "purflag", "Y", "colName", " c_stfnum,c_dptnam");
		HashMap res = bean.getOnJobStaff(hm);
		assertEquals(4, res.get("count"));
		assertEquals(Arrays.asList("s1", "Sales"), ((List)res.get("list")).get(0));
		hm.put("usrNameSearch", "Lee");
		hm.put("pageIndex", "2");
		// The search Lee matches Ann and Bob among the Y staff, and page 2 of size 1 gives Bob.
		hm.put("pageCount", "1");
		res = bean.getOnJobStaff(hm);
		assertEquals(Arrays.asList(2, Arrays.asList(Arrays.asList("s2", "Sales"))), Arrays.asList(res.get("count"), res.get("list")));
		hm = hm("tenantID", "tStaff", "purflag", "N", "colName", "c_stfnum", "alDptStfnums", new ArrayList(Arrays.asList("s1", "s3", "s4")));
		// Expects s1 and s3 from the list, leaving out s4, the one flagged N.
		res = bean.getOnJobStaff(hm);
		assertEquals(Arrays.asList(2, Arrays.asList(Arrays.asList("s1"), Arrays.asList("s3"))), Arrays.asList(res.get("count"), res.get("list")));
		hm.put("purflag", "Y");
		hm.put("usrNameSearch", "O'Brien");
		assertEquals(1, bean.getOnJobStaff(hm).get("count"));
	}

	@Test
	public void getUsrIdNameHmMapsActiveUsersStaffToUser() throws Exception
	{
		names("tUsr");
		exec("enter", "tUsr", "insert into ts_usr values('g1','Group','G','s9','T'),('u3','Cat','U','s3','T')");
		// Maps staff number to user id. g1 of type G and u2 flagged F are left out.
		assertEquals(hm("s1", "u1", "s3", "u3"), bean.getUsrIdNameHm(hm("tenantID", "tUsr")));
	}
}
