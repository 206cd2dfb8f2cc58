/*
 * Runs SQL for one pool name and tenant over a single connection taken at construction, binding
 * every parameter as a string. The connection returns to the pool only through disConnect.
 */
package common.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DBManipulation1
{
	private String name;
	private String tenantID;
	private Connection connection;
	private PreparedStatement statement;

	public DBManipulation1(String name, String tenantID) throws SQLException
	{
		this.name = name;
		this.tenantID = tenantID;
		connection = DBConnectionManager.getInstance().getConnection(name, tenantID);
	}

	public ResultSet execSQL(String sql) throws SQLException
	{
		return execSQL(sql, new ArrayList());
	}

	public ResultSet execSQL(String sql, ArrayList params) throws SQLException
	{
		// Only one statement is live at a time. Closing it also closes its ResultSet, so a result
		// from an earlier call cannot be read after the next call.
		if(statement != null)
		{
			statement.close();
		}
		statement = connection.prepareStatement(sql);
		for(int i = 0; i < params.size(); i++)
		{
			statement.setString(i + 1, (String)params.get(i));
		}
		return statement.executeQuery();
	}

	public ArrayList execSQL(String sql, int columns) throws SQLException
	{
		return execSQL(sql, columns, new ArrayList());
	}

	public ArrayList execSQL(String sql, int columns, ArrayList params) throws SQLException
	{
		ArrayList rows = new ArrayList();
		ResultSet rs = execSQL(sql, params);
		while(rs.next())
		{
			ArrayList row = new ArrayList();
			// Takes the first columns fields of each row as strings, so columns 3 gives rows like
			// [a, b, c].
			for(int i = 1; i <= columns; i++)
			{
				row.add(rs.getString(i));
			}
			rows.add(row);
		}
		return rows;
	}

	public void disConnect() throws SQLException
	{
		if(statement != null)
		{
			statement.close();
		}
		DBConnectionManager.getInstance().freeConnection(name + tenantID, connection);
	}
}
