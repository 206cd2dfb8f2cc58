-- The tables the log-management bean reads and writes, and the five procedures it calls.
-- H2 runs this script for each new connection (see db.properties).
create table if not exists ts_log(c_opetim timestamp, c_mod_id varchar, c_usr_id varchar, c_oprcnt varchar,
	c_typ varchar, c_err_id varchar, c_errmsg varchar, c_errmsgdtl varchar, c_ipaddr varchar);
create table if not exists ts_logarc(c_opetim timestamp, c_mod_id varchar, c_usr_id varchar, c_oprcnt varchar,
	c_typ varchar, c_err_id varchar, c_errmsg varchar, c_errmsgdtl varchar);
create table if not exists ts_usr(c_id varchar, c_nam varchar, c_typ varchar, c_stf_id varchar, c_usestalbl varchar);
create table if not exists ts_modcst(c_id varchar, c_nam varchar);
create table if not exists ts_iplib(c_ipsta bigint, c_ipend bigint, c_country varchar);
create table if not exists ta_stfcod(c_stfnum varchar, c_stfnam varchar, c_dptnum varchar, c_mrk varchar);
create table if not exists ta_dptcod(c_dptcod varchar, c_dptnam varchar);

create alias if not exists entsp_tslog_findByCTyp as $$
java.sql.ResultSet find(java.sql.Connection con, String typ) throws java.sql.SQLException
{
	java.sql.PreparedStatement ps = con.prepareStatement(
		"select lg.c_opetim,lg.c_usr_id,ur.c_nam as usrnam,md.c_nam as modnam,lg.c_oprcnt " +
		"from ts_log as lg,ts_usr as ur,ts_modcst as md " +
		"where lg.c_usr_id = ur.c_id and lg.c_mod_id = md.c_id and lg.c_typ = ? order by lg.c_opetim desc");
	ps.setString(1, typ);
	return ps.executeQuery();
}
$$;

create alias if not exists entsp_tslog_findByCTypEx as $$
java.sql.ResultSet find(java.sql.Connection con, String typ) throws java.sql.SQLException
{
	java.sql.PreparedStatement ps = con.prepareStatement(
		"select * from ts_log where c_typ = ? order by c_opetim desc");
	ps.setString(1, typ);
	return ps.executeQuery();
}
$$;

create alias if not exists entsp_tslog_findByTime as $$
java.sql.ResultSet find(java.sql.Connection con, java.sql.Timestamp sta, java.sql.Timestamp end) throws java.sql.SQLException
{
	java.sql.PreparedStatement ps = con.prepareStatement(
		"select * from ts_log where c_opetim between ? and ?");
	ps.setTimestamp(1, sta);
	ps.setTimestamp(2, end);
	return ps.executeQuery();
}
$$;

create alias if not exists entsp_tslogarc_add as $$
int add(java.sql.Connection con, java.sql.Timestamp tim, String mod_id, String usr_id, String oprcnt, String typ,
	String err_id, String errmsg, String errmsgdtl) throws java.sql.SQLException
{
	java.sql.PreparedStatement ps = con.prepareStatement(
		"insert into ts_logarc(c_opetim,c_mod_id,c_usr_id,c_oprcnt,c_typ,c_err_id,c_errmsg,c_errmsgdtl) values(?,?,?,?,?,?,?,?)");
	ps.setTimestamp(1, tim);
	ps.setString(2, mod_id);
	ps.setString(3, usr_id);
	ps.setString(4, oprcnt);
	ps.setString(5, typ);
	ps.setString(6, err_id);
	ps.setString(7, errmsg);
	ps.setString(8, errmsgdtl);
	return ps.executeUpdate();
}
$$;

create alias if not exists entsp_tslog_del as $$
int del(java.sql.Connection con, java.sql.Timestamp tim, String mod_id, String usr_id) throws java.sql.SQLException
{
	java.sql.PreparedStatement ps = con.prepareStatement(
		"delete from ts_log where c_opetim = ? and c_mod_id = ? and c_usr_id = ?");
	ps.setTimestamp(1, tim);
	ps.setString(2, mod_id);
	ps.setString(3, usr_id);
	return ps.executeUpdate();
}
$$;
