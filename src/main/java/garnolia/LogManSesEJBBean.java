/*
 * Stores and queries a per-tenant operation log. logOpr writes entries to ts_log or directly to
 * the archive table ts_logarc, and arcLog moves the last seven days of ts_log rows into ts_logarc.
 * The read methods return flattened row vectors or maps built from ts_log, ts_logarc, ts_usr and
 * the staff tables. The older methods borrow a pooled connection from the shared
 * DBConnectionManager and hand it back in a finally block, while the HashMap-based methods open a
 * DBManipulation1 per call and close it with disConnect. Database failures are rethrown as
 * EJBException carrying only the cause's message, and error log lines carry the address and user
 * recorded by setService.
 */
package garnolia;

import com.gexin.rp.sdk.base.uitls.StringUtils;

import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.ejb.EJBException;

import staticobject.IPlibrary;

public class LogManSesEJBBean
{	
	/**
	 * Shared pool: connections are taken with getConnection("enter", tenantID) and returned with
	 * freeConnection under the joined name "enter"+tenantID, as each method's finally block does.
	 */
	DBConnectionManager manager = DBConnectionManager.getInstance();
    static Logger log = new Logger();
	/**
	 * Caller address and user recorded by setService and passed to every error log line; both stay
	 * empty strings until setService runs.
	 */
	String strCommonIP="";
	String strCommonUser="";
	public LogManSesEJBBean()
	{
	}

	/**
	 * Only records the caller's address and user for later error logging; tenantID is not used.
	 */
	public void setService(String tenantID,String inIP, String inUser)
	{
		try
		{
			strCommonIP=inIP;
			strCommonUser=inUser;
		}
		catch(Exception e)
		{
			log.writeLog("ERROR",strCommonIP,strCommonUser,"LogManSesEJBBean","setService",e.getMessage());
		}
	}

	/**
	 * Writes one ts_log entry with the three error columns set to empty text and customid stored
	 * in the IP address column. Returns true on success; a failure is logged with the SQL text,
	 * not the error message, and rethrown as EJBException, so false is never returned.
	 */
	public boolean logOpr(String tenantID, Timestamp oprtim,String usr_id,String mod_id,String oprcnt,String typ,String customid)
	{
		Connection connection = null;
		String sql = "";
		try
		{
			// Drops fractional seconds on the caller's own Timestamp object, so the stored time
			// has whole-second precision and the caller sees the change too.
			oprtim.setNanos(0);
			connection = manager.getConnection("enter",tenantID);
			sql = 
					"insert into ts_log"
					+ "(c_opetim,c_mod_id,c_usr_id,c_oprcnt,c_typ,c_err_id,c_errmsg,c_errmsgdtl,c_ipaddr)  "
					+ "values(?,?,?,?,?,'','','',?)";
			PreparedStatement cs = connection.prepareStatement(sql); 
			cs.setTimestamp(1, oprtim);
			// String.valueOf turns a null argument into the four-letter text "null", so a missing
			// value is stored as that word rather than as SQL NULL.
			cs.setString(2, String.valueOf(mod_id));
			cs.setString(3, String.valueOf(usr_id));
			cs.setString(4, String.valueOf(oprcnt));
			cs.setString(5, String.valueOf(typ));
			cs.setString(6, String.valueOf(customid));
			cs.executeUpdate();		
			cs.close();
		}
		catch(Exception ex)
		{
			log.writeLog("ERROR",strCommonIP,strCommonUser,"LogManSesEJBBean", "logOpr",sql);			
			throw new EJBException(ex.getMessage());
		}
		finally
		{
			try
			{
				if(connection != null)
				{
					// Released under "enter" joined to the tenant id, while it was taken with the
					// two separate arguments; every method here pairs them this way.
					manager.freeConnection("enter"+tenantID, connection);
				}
			}
			catch(Exception e)
			{
				throw new EJBException(e.getMessage());
			}
		}
		
		return true;
	}
		
	/**
	 * Overload that writes a complete entry, including error id and messages, straight into
	 * ts_logarc, which gets no IP address. It applies the same whole-second truncation and the
	 * same null-to-"null" conversion as the ts_log version.
	 */
	public boolean logOpr(String tenantID, Timestamp oprtim,String usr_id,String mod_id,String oprcnt,String typ,String err_id, String errmsg, String errmsgdtl)
	{
		Connection connection = null;
		String strSql = "";
		try
		{
			oprtim.setNanos(0);
			connection = manager.getConnection("enter",tenantID);
			strSql = "insert into ts_logarc(c_opetim,c_mod_id,c_usr_id,c_oprcnt,c_typ,c_err_id,c_errmsg,c_errmsgdtl)"
					+ " values(?,?,?,?,?,?,?,?)";
			
			PreparedStatement cs = connection.prepareStatement(strSql); 
			cs.setTimestamp(1, oprtim);
			cs.setString(2, String.valueOf(mod_id));
			cs.setString(3, String.valueOf(usr_id));
			cs.setString(4, String.valueOf(oprcnt));
			cs.setString(5, String.valueOf(typ));
			cs.setString(6, String.valueOf(err_id));
			cs.setString(7, String.valueOf(errmsg));
			cs.setString(8, String.valueOf(errmsgdtl));
			cs.executeUpdate();		
			cs.close();
		}
		catch(Exception ex)
		{
			log.writeLog("ERROR",strCommonIP,strCommonUser,"LogManSesEJBBean", "logOpr",ex.getMessage());			
			throw new EJBException(ex.getMessage());
		}
		finally
		{
			try
			{
				if(connection != null)
				{
					manager.freeConnection("enter"+tenantID, connection);
				}
			}
			catch(Exception e)
			{
				log.writeLog("ERROR",strCommonIP,strCommonUser,"LogManSesEJBBean","logOpr",e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}

		return true;
	}

	/**
	 * Runs entsp_tslog_findByCTyp for one entry type and flattens the result. Each row adds five
	 * consecutive elements (time as Timestamp, user id, user name, module name, content), so row k
	 * occupies indices 5k to 5k+4 and callers must step by five. An empty result gives an empty
	 * vector.
	 */
	public Collection getLogLst(String tenantID,String typ)
	{
		Vector rows = new Vector();
		Connection connection = null;
		try
		{
			connection = manager.getConnection("enter",tenantID);
			CallableStatement cs = connection.prepareCall("{call entsp_tslog_findByCTyp(?)}");
			cs.setString(1,typ);
			ResultSet rs = cs.executeQuery();
			int i = 0;
			 
			while(rs.next())
			{
				// Adding at index i, which always equals the current size, is the same as
				// appending.
				rows.add(i++,rs.getTimestamp("c_opetim"));
				rows.add(i++,rs.getString("c_usr_id"));
				rows.add(i++,rs.getString("usrnam"));
				rows.add(i++,rs.getString("modnam"));
				rows.add(i++,rs.getString("c_oprcnt"));
			}
			
			cs.close();
		}
		
		catch(Exception ex)
		{
			log.writeLog("ERROR",strCommonIP,strCommonUser,"LogManSesEJBBean", "getLogLst",ex.getMessage());			
			throw new EJBException(ex.getMessage());
		}
		finally
		{
			try
			{
				if(connection != null)
				{
					manager.freeConnection("enter"+tenantID, connection);
				}
			}
			catch(Exception e)
			{
				log.writeLog("ERROR",strCommonIP,strCommonUser,"LogManSesEJBBean","getLogLst",e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		
		return rows;
	}

	/**
	 * Like getLogLst but through entsp_tslog_findByCTypEx, reading nine string columns per row by
	 * position, so row k occupies indices 9k to 9k+8.
	 */
	public Collection getLogLstEx(String tenantID,String typ)
	{
		Vector rows = new Vector();
		Connection connection = null;
		try
		{
			connection = manager.getConnection("enter",tenantID);
			CallableStatement cs = connection.prepareCall("{call entsp_tslog_findByCTypEx(?)}");
			cs.setString(1,typ);
			ResultSet rs = cs.executeQuery();
			int i = 0;
			 
			while(rs.next())
			{	
				rows.add(i++,rs.getString(1));
				rows.add(i++,rs.getString(2));
				rows.add(i++,rs.getString(3));
				rows.add(i++,rs.getString(4));
				rows.add(i++,rs.getString(5));
				rows.add(i++,rs.getString(6));
				rows.add(i++,rs.getString(7));
				rows.add(i++,rs.getString(8));
				rows.add(i++,rs.getString(9));
			}
			
			cs.close();
		}
		
		catch(Exception ex)
		{
			log.writeLog("ERROR",strCommonIP,strCommonUser,"LogManSesEJBBean", "getLogLstEx",ex.getMessage());			
			throw new EJBException(ex.getMessage());
		}
		finally
		{
			try
			{
				if(connection != null)
				{
					manager.freeConnection("enter"+tenantID, connection);
				}
			}
			catch(Exception e)
			{
				log.writeLog("ERROR",strCommonIP,strCommonUser,"LogManSesEJBBean","getLogLstEx",e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		
		return rows;
	}
	
	/**
	 * Paged read straight from ts_log for one type, newest first. It returns a two-element vector:
	 * the flattened rows (the first nine columns of each row, read by position) and the total
	 * count for that type as a String.
	 */
	public Collection getLogLstEx(String tenantID, String typ, int pageCount, int pageIndex) {
		Vector rows = new Vector();
		Vector result = new Vector();
		Connection connection = null;

		try {
			connection = manager.getConnection("enter",tenantID);
			// Page numbers start at 1. For pageCount 20 and pageIndex 3, the clause is top 20
			// start at 41, which covers rows 41 to 60. Both values are ints, so only digits and a
			// sign reach the SQL text.
			String strSql = "select  top "+pageCount+" start at  "+
							(pageCount*(pageIndex-1)+1)+" * from ts_log where c_typ = ?"
							+"  order by c_opetim desc";
			PreparedStatement cs = connection.prepareStatement(strSql); 
			cs.setString(1, typ);
			ResultSet rs = cs.executeQuery();
			int i = 0;
			int recNum = 0;
			while (rs.next()) {
				rows.add(i++,rs.getString(1));
				rows.add(i++,rs.getString(2));
				rows.add(i++,rs.getString(3));
				rows.add(i++,rs.getString(4));
				rows.add(i++,rs.getString(5));
				rows.add(i++,rs.getString(6));
				rows.add(i++,rs.getString(7));
				rows.add(i++,rs.getString(8));
				rows.add(i++,rs.getString(9));								
			}
			cs.close();
			
			// The count ignores paging, so it reports every row of the type, not just this page.
			strSql = "select count(1) from ts_log where c_typ = ?";
			cs = connection.prepareStatement(strSql);
			cs.setString(1, typ);
			rs = cs.executeQuery();
			// count(1) yields one row, and the loop keeps its value; recNum stays 0 only if no row
			// comes back.
			while (rs.next()) {
				recNum = rs.getInt(1);
			}
			
			cs.close();
			result.add(rows);
			result.add(String.valueOf(recNum));
		}
		
		catch (Exception ex) {
			log.writeLog("ERROR", strCommonIP, strCommonUser, "LogManSesEJBBean", "getLogLstEx", ex.getMessage());
			throw new EJBException(ex.getMessage());
		}
		
		finally {
			try {
				if (connection != null) {
					manager.freeConnection("enter" + tenantID,connection);
				}
			}
			
			catch (Exception e) {
				log.writeLog("ERROR", strCommonIP, strCommonUser,"LogManSesEJBBean", "getLogLstEx", e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the archive for one type with the same five-element flattening as getLogLst. The joins
	 * to ts_usr and ts_modcst are inner joins, so archived entries whose user or module id has no
	 * match are left out.
	 */
	public Collection getLogArcLst(String tenantID,String typ)
	{
		Vector rows = new Vector();
		Connection connection = null;
		try
		{
			connection = manager.getConnection("enter",tenantID);
			String strSql = "select lg.c_opetim,lg.c_usr_id,ur.c_nam as usrnam,md.c_nam as modnam,lg.c_oprcnt " +
					"from ts_logarc as lg,ts_usr as ur,ts_modcst as md " +
					"where lg.c_usr_id = ur.c_id and lg.c_mod_id = md.c_id and lg.c_typ = ? order by lg.c_opetim desc";
			PreparedStatement cs = connection.prepareStatement(strSql); 
			cs.setString(1, typ);
			ResultSet rs = cs.executeQuery();
			int i = 0;
			 
			while(rs.next())
			{
				rows.add(i++,rs.getTimestamp("c_opetim"));
				rows.add(i++,rs.getString("c_usr_id"));
				rows.add(i++,rs.getString("usrnam"));
				rows.add(i++,rs.getString("modnam"));
				rows.add(i++,rs.getString("c_oprcnt"));
			}
			
			cs.close();
		}
		
		catch(Exception ex)
		{
			log.writeLog("ERROR",strCommonIP,strCommonUser,"LogManSesEJBBean", "getLogArcLst",ex.getMessage());			
			throw new EJBException(ex.getMessage());
		}
		finally
		{
			try
			{
				if(connection != null)
				{
					manager.freeConnection("enter"+tenantID, connection);
				}
			}
			catch(Exception e)
			{
				log.writeLog("ERROR",strCommonIP,strCommonUser,"LogManSesEJBBean","getLogArcLst",e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}
		
		return rows;
	}
		
	public boolean arcLog(String tenantID)
	{
		// The window covers the last seven days: 7*24*3600*1000 = 604,800,000 ms, which still fits
		// in an int before it is widened to long.
		long curTime = System.currentTimeMillis();
		long staTime = curTime - 7*24*3600*1000;
		Timestamp ctime = new Timestamp(curTime);
		Timestamp stime = new Timestamp(staTime);
	
		// Both bounds are cut to whole seconds before being passed to the procedure.
		ctime.setNanos(0);
		stime.setNanos(0);
		
		Connection connection = null;
		try
		{
			connection = manager.getConnection("enter",tenantID);
			
			CallableStatement cs = connection.prepareCall("{call entsp_tslog_findByTime(?,?)}");
			cs.setTimestamp(1,stime);
			cs.setTimestamp(2,ctime);
			ResultSet rs = cs.executeQuery();
			CallableStatement cs2 = null;
			 
			while(rs.next())
			{
				// Each column is trimmed, so a NULL in any of these eight columns throws. That
				// ends the loop and surfaces as EJBException after the earlier rows have already
				// been moved.
				String uid = rs.getString("c_usr_id").trim();
				String mid = rs.getString("c_mod_id").trim();
				Timestamp time = rs.getTimestamp("c_opetim");
				String oprcnt = rs.getString("c_oprcnt").trim();
				String typ = rs.getString("c_typ").trim();
				String err_id = rs.getString("c_err_id").trim();
				String errmsg = rs.getString("c_errmsg").trim();
				String errmsgdtl = rs.getString("c_errmsgdtl").trim();
				
				//调用或存储过程,add记录到归档表中
				cs2 = connection.prepareCall("{call entsp_tslogarc_add(?,?,?,?,?,?,?,?)}");
				// The archive copy is written before the delete runs, so an error from the delete
				// is raised only after the copy has been made.
				cs2.setTimestamp(1,time);
				cs2.setString(2,mid);
				cs2.setString(3,uid);
				cs2.setString(4,oprcnt);
				cs2.setString(5,typ);
				cs2.setString(6,err_id);
				cs2.setString(7,errmsg);
				cs2.setString(8,errmsgdtl);
				
				cs2.executeUpdate();
				cs2.close();
				
				//调用存储过程,删除记录
				cs2 = connection.prepareCall("{call entsp_tslog_del(?,?,?)}");
				
				// The original row is matched on time, module id and user id only; the other
				// columns are not passed to the delete.
				cs2.setTimestamp(1,time);				
				cs2.setString(2,mid);
				cs2.setString(3,uid);
	
				cs2.executeUpdate();
				cs2.close();		
			}
			
			cs.close();
		}
		
		catch(Exception ex)
		{
			log.writeLog("ERROR",strCommonIP,strCommonUser,"LogManSesEJBBean", "arcLog",ex.getMessage());			
			throw new EJBException(ex.getMessage());
		}
		finally
		{
			try
			{
				if(connection != null)
				{
					manager.freeConnection("enter"+tenantID, connection);
				}
			}
			catch(Exception e)
			{
				log.writeLog("ERROR",strCommonIP,strCommonUser,"LogManSesEJBBean","arcLog",e.getMessage());
				throw new EJBException(e.getMessage());
			}
		}

		return true;
	}
	
	//根据条件获取log表中的信息
	public ArrayList getLogInfo(HashMap hm)
	{
		// Expects hm to hold tenantID, c_usr_id (ids separated by the sequence quote, comma,
		// quote), oderBy, startDate, endDate, paging and c_oprcnt as a list. c_oprcnt must not be
		// null, since its size is read without a check. The query selects user id, time and
		// content.
		ArrayList list = new ArrayList();
		
		String tenantID = (String)hm.get("tenantID");
		String c_usr_id = (String)hm.get("c_usr_id");
		String oderBy = (String)hm.get("oderBy");
		String startDate = (String)hm.get("startDate");
		String endDate = (String)hm.get("endDate");
		String paging = (String)hm.get("paging");
		ArrayList c_oprcnt = (ArrayList)hm.get("c_oprcnt");
		String whereStr = "";
		ArrayList params = new ArrayList();
		// Called first so the user-id values land at the front of params, matching the IN list's
		// place before the other placeholders. A null c_usr_id becomes the single value "null".
		String usrIds = inParams(String.valueOf(c_usr_id), params);
		
		// Keywords are ORed together. Two items give ' and ( c_oprcnt like ?  or  c_oprcnt like ?
		// )' with the parameters %first% and %second%; an empty list adds no condition.
		if(c_oprcnt.size() > 0)
		{
			whereStr += " and (";
			for(int i = 0; i < c_oprcnt.size(); i++)
			{
				if(i != 0)
				{
					whereStr += " or ";
				}
				
				whereStr += " c_oprcnt like ? ";
				params.add("%"+c_oprcnt.get(i)+"%");
			}
			
			whereStr += ")";
		}
		
		if(StringUtils.isNotBlank(startDate) && StringUtils.isNotBlank(endDate))
		{
			// Equal bounds use only the lower bound, so every entry from that time onward matches.
			// Different bounds give an inclusive range, and if either bound is blank there is no
			// date filter at all.
			if(startDate.equals(endDate))
			{
				whereStr += " and c_opetim >= ?";
				params.add(startDate);
			}
			else
			{
				whereStr += " and (c_opetim >= ? and c_opetim <= ?)";
				params.add(startDate);
				params.add(endDate);
			}
		}
		
		DBManipulation1 dbManipulation = null;
		try
		{
			dbManipulation = new DBManipulation1("enter", tenantID);
			// paging and oderBy are pasted into the SQL instead of being bound, so they are
			// checked first. paging may be blank or 'top N' with an optional 'start at M'. oderBy
			// must be comma-separated column names, each with an optional asc or desc, matched
			// case-insensitively. A null here throws and is rethrown as EJBException.
			if(!paging.matches("(?i)\\s*(top\\s+\\d+(\\s+start\\s+at\\s+\\d+)?)?\\s*")
					|| !oderBy.matches("(?i)\\s*[\\w.]+(\\s+(asc|desc))?(\\s*,\\s*[\\w.]+(\\s+(asc|desc))?)*\\s*"))
			{
				throw new IllegalArgumentException("paging: "+paging+", oderBy: "+oderBy);
			}
			
			String strSql = " SELECT "+paging+" c_usr_id,c_opetim,c_oprcnt "+
							" FROM ts_log "+
							" where 1 = 1 "+
							" and c_usr_id in "+usrIds+
							whereStr+
							" order by "+oderBy;
			
			// The 3 is the number of selected columns; getOnJobStaff passes its own column count
			// in the same position.
			list = dbManipulation.execSQL(strSql,3,params);
		}
		catch(Exception ex)
		{
			throw new EJBException(ex.getMessage());
		}
		finally
		{
			try
			{
				dbManipulation.disConnect();
			}
			catch(Exception e)
			{
				throw new EJBException(e.getMessage());
			}
		}
		
		return list;
	}
	
	//获取每个用户最近一次进入系统的时间和IP
	public HashMap getLogInfoGroup(HashMap hm)
	{
		// Maps each user id to their latest entry containing 进入系统, as the time, a semicolon, then
		// the IP address (empty when none is stored). An optional c_usr_ids in the
		// quote-comma-quote form limits the users; when it is blank, all users are included.
		HashMap result = new HashMap();
		
		String tenantID = (String)hm.get("tenantID");
		String c_usr_ids = (String)hm.get("c_usr_ids");
		String strWhere = "";
		ArrayList params = new ArrayList();
		
		if(StringUtils.isNotBlank(c_usr_ids))
		{
			strWhere += " and c_usr_id in "+inParams(c_usr_ids, params);
		}
		
		DBManipulation1 dbManipulation = null;
		try
		{
			dbManipulation = new DBManipulation1("enter", tenantID);
			
			// Grouping by user, content and IP gives one row per distinct combination, ordered by
			// its latest time ascending. Because put overwrites, each user keeps the latest row.
			// Example: a user seen at 09:00 from one address and at 11:00 from another ends with
			// the 11:00 entry.
			String strSql = " SELECT c_usr_id,max(c_opetim),c_oprcnt,isnull(c_ipaddr,'') "+
							" FROM ts_log "+
							" where 1 = 1 "+
							" and (c_oprcnt like '%进入系统%') "+
							strWhere+
							" group by c_usr_id,c_oprcnt,c_ipaddr "+
							" order by max(c_opetim) asc ";
			
			ResultSet rs = dbManipulation.execSQL(strSql,params);
			while (rs.next()) 
			{
				String id = rs.getString(1).trim();
				String lastLogin = rs.getString(2).trim();
				lastLogin+=";"+rs.getString(4).trim();
				result.put(id,lastLogin);
			}
		}
		catch(Exception ex)
		{
			throw new EJBException(ex.getMessage());
		}
		finally
		{
			try
			{
				dbManipulation.disConnect();
			}
			catch(Exception e)
			{
				throw new EJBException(e.getMessage());
			}
		}
		
		return result;
	}
	
	//获取今日进入/退出系统的记录及每个用户的次数
	public HashMap getLogInfoGroupList(HashMap hm)
	{
		// Returns a map with two entries. 'list' holds today's entries containing 进入系统 or 退出系统
		// (user id, time, content), ordered by user and then time. 'count' is a LinkedHashMap from
		// user id to that user's number of such entries, in user-id order.
		HashMap result = new HashMap();
		ArrayList list = new ArrayList();
		
		String tenantID = (String)hm.get("tenantID");
		String c_usr_ids = (String)hm.get("c_usr_ids");
		String strWhere = "";
		ArrayList params = new ArrayList();
		
		if(StringUtils.isNotBlank(c_usr_ids))
		{
			strWhere += " and c_usr_id in "+inParams(c_usr_ids, params);
		}
		
		DBManipulation1 dbManipulation = null;
		try
		{
			dbManipulation = new DBManipulation1("enter", tenantID);
			
			// Style 112 of convert renders a date as yyyymmdd, so only the calendar day is
			// compared with the server's current date.
			String strSql = " SELECT  c_usr_id,c_opetim,c_oprcnt "+
							" FROM ts_log "+
							" where 1 = 1 "+
							" and convert(char,c_opetim,112) = convert(char,getdate(),112) "+
							" and (c_oprcnt like '%进入系统%' or c_oprcnt like '%退出系统%') "+
							strWhere+
							" order by c_usr_id asc ,c_opetim asc ";
			
			list = dbManipulation.execSQL(strSql,3,params);
			result.put("list", list);
			
			// The count query repeats strWhere and reuses the same params list. This works only
			// because its placeholders appear in the same order as in the first query.
			strSql = " SELECT  c_usr_id,count(c_usr_id) as count"+
					" FROM ts_log "+
					" where 1 = 1 "+
					" and convert(char,c_opetim,112) = convert(char,getdate(),112) "+
					" and (c_oprcnt like '%进入系统%' or c_oprcnt like '%退出系统%') "+
					strWhere+
					" group by c_usr_id "+
					" order by c_usr_id ";
			LinkedHashMap resCount = new LinkedHashMap();
			String name = "";
			int count = 0;
			ResultSet rs = dbManipulation.execSQL(strSql,params);
			while(rs.next()) 
			{
				name = rs.getString(1).trim();
				count = rs.getInt(2);
				resCount.put(name,count);
			}
			result.put("count", resCount);
			
		}
		catch(Exception ex)
		{
			throw new EJBException(ex.getMessage());
		}
		finally
		{
			try
			{
				dbManipulation.disConnect();
			}
			catch(Exception e)
			{
				throw new EJBException(e.getMessage());
			}
		}
		
		return result;
	}
	
	//获取今日登录过的用户
		public ArrayList getLogInfoToday(HashMap hm)
		{
			// Lists the distinct user ids that have an entry containing 进入系统 or 退出系统 dated today;
			// no parameters are bound.
			ArrayList list = new ArrayList();
			
			String tenantID = (String)hm.get("tenantID");
			
			DBManipulation1 dbManipulation = null;
			try
			{
				dbManipulation = new DBManipulation1("enter", tenantID);
				
				String strSql = " SELECT distinct c_usr_id "+
								" FROM ts_log "+
								" where 1 = 1 "+
								" and convert(char,c_opetim,112) = convert(char,getdate(),112) "+
								" and (c_oprcnt like '%进入系统%' or c_oprcnt like '%退出系统%') "+
								" group by c_usr_id";
				
				list = dbManipulation.execSQL(strSql,1);
			}
			catch(Exception ex)
			{
				throw new EJBException(ex.getMessage());
			}
			finally
			{
				try
				{
					dbManipulation.disConnect();
				}
				catch(Exception e)
				{
					throw new EJBException(e.getMessage());
				}
			}
			
			return list;
		}
		
		//根据条件获取log表中的信息，以及登录的地点
		public HashMap getUsrLoginInfoDetail(HashMap hm)
		{
			// Returns 'list', with one map per matching entry today (newest first) holding usr_id,
			// opetim, oprcnt and ipaddr, and 'count', produced by a second query with the same
			// filter. A non-blank id narrows both results to one user.
			IPlibrary ipLibrary = new IPlibrary();
			HashMap result = new HashMap();
			HashMap listHm = new HashMap();
			ArrayList list = new ArrayList();
			int count = 0;
			
			String tenantID = (String)hm.get("tenantID");
			String id = (String)hm.get("id");
			String strWhere = "";
			ArrayList params = new ArrayList();
			
			if(StringUtils.isNotBlank(id))
			{
				strWhere += " and c_usr_id = ?";
				params.add(id);
			}
			
			DBManipulation1 dbManipulation = null;
			try
			{
				dbManipulation = new DBManipulation1("enter", tenantID);
				
				String strSql = " SELECT  c_usr_id,c_opetim,c_oprcnt,isnull(c_ipaddr,'') "+
								" FROM ts_log "+
								" where 1 = 1 "+
								" and convert(char,c_opetim,112) = convert(char,getdate(),112) "+
								" and (c_oprcnt like '%进入系统%' or c_oprcnt like '%退出系统%') "+
								strWhere+
								" order by c_opetim desc";
				
				ResultSet rs = dbManipulation.execSQL(strSql,params);
				while (rs.next()) {
					
					listHm = new HashMap();
					
					String usr_id = rs.getString(1).trim();
					String opetim = rs.getString(2).trim();
					String oprcnt = rs.getString(3).trim();
					String ipaddr = rs.getString(4).trim();
					
					listHm.put("usr_id", usr_id);
					listHm.put("opetim", opetim);
					listHm.put("oprcnt", oprcnt);
					
					// Non-blank addresses are looked up in IPlibrary. A non-blank place is
					// appended in parentheses, so address X with place Y becomes X(Y); otherwise
					// the bare address is kept.
					if(StringUtils.isNotBlank(ipaddr))
					{
						String place = ipLibrary.getCountryByIp(tenantID, ipaddr);
						ipaddr = StringUtils.isBlank(place) ? ipaddr:(ipaddr+"("+place+")");
					}
					listHm.put("ipaddr", ipaddr);
					
					list.add(listHm);
				}
				
				strSql = " SELECT count(1) as count "+
						" FROM ts_log "+
						" where 1 = 1 "+
						" and convert(char,c_opetim,112) = convert(char,getdate(),112) "+
						" and (c_oprcnt like '%进入系统%' or c_oprcnt like '%退出系统%') "+
						strWhere;
				// Reuses params, which is valid because the count query has the same single
				// optional placeholder.
				rs = dbManipulation.execSQL(strSql,params);
				while (rs.next()) {
					count = rs.getInt(1);
				}
				
				result.put("list", list);
				result.put("count", count);
			}
			catch(Exception ex)
			{
				throw new EJBException(ex.getMessage());
			}
			finally
			{
				try
				{
					dbManipulation.disConnect();
				}
				catch(Exception e)
				{
					throw new EJBException(e.getMessage());
				}
			}
			
			return result;
		}
		
		//获取在职员工列表及总数，可分页
		public HashMap getOnJobStaff(HashMap hm)
		{
			// Returns 'list', the requested columns of staff with c_mrk 'Y' joined to their
			// department and ordered by staff number, optionally paged, and 'count', the unpaged
			// total. A purflag other than 'Y' limits the rows to the staff numbers in
			// alDptStfnums.
			HashMap result = new HashMap();
			ArrayList list = new ArrayList();
			int count = 0;
			
			String tenantID = (String)hm.get("tenantID");
			String purflag = (String)hm.get("purflag");
			ArrayList alDptStfnums = (ArrayList)hm.get("alDptStfnums");
			String colName = (String)hm.get("colName");
			String pageIndexStr = (String)hm.get("pageIndex");
			String pageCountStr = (String)hm.get("pageCount");
			String usrNameSearch = (String)hm.get("usrNameSearch");
			String paging = "";
			ArrayList params = new ArrayList();
			
			// Paging applies only when both strings are set; pageIndex 2 with pageCount 15 gives
			// top 15 start at 16. parseInt runs outside the try, so non-numeric text throws
			// NumberFormatException instead of EJBException.
			if(StringUtils.isNotBlank(pageIndexStr)&&StringUtils.isNotBlank(pageCountStr)){
				
				int pageIndex = Integer.parseInt(pageIndexStr);
				int pageCount = Integer.parseInt(pageCountStr);
				
				paging = " top "+pageCount+" start at "+(pageCount*(pageIndex-1)+1);
			}
			
			String whereStr = " and sd.c_mrk = 'Y' and sd.c_dptnum = dd.c_dptcod ";
			
			// The name filter is added before the staff-number list, so its parameter must come
			// first in params.
			if(StringUtils.isNotBlank(usrNameSearch)){
                whereStr += " and c_stfnam like ? ";
                params.add("%"+usrNameSearch+"%");
			}
			
			// purflag must not be null, since equals is called on it outside the try.
			if (! purflag.equals("Y"))
			{
			   // Rewrites the list's toString into the form inParams splits on. [a, b, c] becomes
			   // a, b, c, then a',' b',' c, then a','b','c, which yields three bound values.
			   // Spaces inside values are removed as well, and an empty list yields one
			   // empty-string value.
			   String alDptStfnumsStr = alDptStfnums.toString().replaceAll("\\[", "").replaceAll("\\]", "").replaceAll(",","','").replaceAll(" ","");
			   whereStr +=" and c_stfnum in "+inParams(alDptStfnumsStr, params)+" ";
			}
			
			DBManipulation1 dbManipulation = null;
			try
			{
				// Uses the "usr" connection name rather than "enter".
				dbManipulation = new DBManipulation1("usr", tenantID);
				// colName goes into the SQL text unbound, so it must be a comma-separated list of
				// names made of letters, digits, underscores and dots. Anything else throws and is
				// rethrown as EJBException.
				if(!colName.matches("\\s*[\\w.]+\\s*(,\\s*[\\w.]+\\s*)*"))
				{
					throw new IllegalArgumentException("colName: "+colName);
				}
				
				String strSql = " select "+paging+colName+
								" from ta_stfcod as sd, ta_dptcod as dd "+
								" where 1 > 0 "+
								whereStr+
								" order by c_stfnum asc ";
				
				// The column count passed is the number of comma-separated names in colName.
				list = dbManipulation.execSQL(strSql,colName.split(",").length,params);
				
				// Uses the same whereStr and params but no paging, so count is the total across
				// all pages.
				strSql = " select count(1) as count "+
						" from ta_stfcod as sd, ta_dptcod as dd "+
						" where 1 > 0 "+
						whereStr;
				
				ResultSet rs = dbManipulation.execSQL(strSql,params);
				if (rs.next()) {
					count = rs.getInt(1);
				}
				result.put("list", list);
				result.put("count", count);
			}
			catch(Exception ex)
			{
				throw new EJBException(ex.getMessage());
			}
			finally
			{
				try
				{
					dbManipulation.disConnect();
				}
				catch(Exception e)
				{
					throw new EJBException(e.getMessage());
				}
			}
			
			return result;
		}
		
		
		public HashMap getUsrIdNameHm(HashMap hm)
		{
			// Maps c_stf_id to c_id for ts_usr rows of type 'U' whose c_usestalbl is not 'F';
			// SQL's <> also excludes rows where it is NULL. If two rows share a c_stf_id, the
			// later one in c_id order wins. A NULL in either column throws on trim.
			HashMap result = new HashMap();
			
			String tenantID = (String)hm.get("tenantID");
			
			DBManipulation1 dbManipulation = null;
			try
			{
				dbManipulation = new DBManipulation1("enter", tenantID);
				
				String strSql = " select c_stf_id,c_id from ts_usr "+
								" where c_typ = 'U' and c_usestalbl<>'F' "+
								" order by c_id ";
				
				ResultSet rs = dbManipulation.execSQL(strSql);
				while (rs.next()) 
				{
					String id = rs.getString("c_stf_id").trim();
					String name = rs.getString("c_id").trim();
					result.put(id,name);
				}
			}
			catch(Exception ex)
			{
				throw new EJBException(ex.getMessage());
			}
			finally
			{
				try
				{
					dbManipulation.disConnect();
				}
				catch(Exception e)
				{
					throw new EJBException(e.getMessage());
				}
			}
			
			return result;
		}
		
		//把以','隔开的各个值放入params，返回相应的 (?,?,...)
		private String inParams(String values, ArrayList params)
		{
			// Splits on the sequence quote, comma, quote, appends each piece to params in order
			// and returns one placeholder per piece, so a','b gives (?,?). The -1 limit keeps
			// trailing empty pieces, and an empty input gives (?) with one empty value. Because it
			// appends to a shared list, callers must call it where the IN list's placeholders sit
			// in the SQL.
			String marks = "";
			String[] items = values.split("','", -1);
			for(int i = 0; i < items.length; i++)
			{
				marks += (i == 0 ? "?" : ",?");
				params.add(items[i]);
			}
			return "("+marks+")";
		}
}
