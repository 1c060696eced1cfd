package com.alibaba.itu.tala.database;

import com.alibaba.itu.tala.ReviewPlugin;
import com.alibaba.itu.tala.ui.preference.GeneralPreferencePage;
import com.alibaba.itu.tala.util.TalaLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Base of the database handlers. Every call opens its own connection from the DB* preferences,
 * binds the given values to the statement's placeholders and closes what it opened. SQL errors
 * are thrown as unchecked exceptions.
 */
public abstract class DBBase
{
	private static TalaLogger log = TalaLogger.getLogger();

	// seconds, short so that an unreachable database fails fast
	private static final int CONNECT_TIMEOUT = 5;

	/**
	 * Result of the last connection check, shared by all handlers.
	 */
	private static volatile boolean failConnect = false;

	/**
	 * Opens a connection with the current preferences and records whether that worked.
	 */
	public static void checkConnection()
	{
		Connection conn = null;
		try
		{
			conn = getConnection();
			failConnect = false;
		}
		catch (Exception ex)
		{
			log.error("connect to database failed.", ex);
			failConnect = true;
		}
		finally
		{
			close(conn);
		}
	}

	public boolean isFailConnect()
	{
		return failConnect;
	}

	/**
	 * The current work group, as chosen on the general preference page.
	 */
	public String getGroupKey()
	{
		return ReviewPlugin.getDefault().getDefaultGroupKey();
	}

	/**
	 * Returns one map per row, keyed by column label; an empty list when no row matches.
	 */
	protected List<Map<String, Object>> queryForList(String sql, Object[] params)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = getConnection();
			stmt = prepare(conn, sql, params);
			rs = stmt.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			int columnCount = meta.getColumnCount();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			while (rs.next())
			{
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= columnCount; i++)
				{
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		}
		catch (SQLException ex)
		{
			throw new RuntimeException(new StringBuilder("query failed: ").append(sql).toString(), ex);
		}
		finally
		{
			close(rs);
			close(stmt);
			close(conn);
		}
	}

	/**
	 * Returns the first row, or null when no row matches.
	 */
	protected Map<String, Object> queryForObject(String sql, Object[] params)
	{
		List<Map<String, Object>> rows = queryForList(sql, params);
		if (rows.isEmpty())
		{
			return null;
		}
		return rows.get(0);
	}

	/**
	 * Returns the first column of the first row as a number, e.g. for "select count(*) ...";
	 * 0 when no row comes back.
	 */
	protected int count(String sql, Object[] params)
	{
		Map<String, Object> row = queryForObject(sql, params);
		if (row == null || row.isEmpty())
		{
			return 0;
		}
		Object value = row.values().iterator().next();
		if (value == null)
		{
			return 0;
		}
		return ((Number) value).intValue();
	}

	/**
	 * Returns the number of rows inserted.
	 */
	protected int insert(String sql, Object[] params)
	{
		return executeUpdate(sql, params);
	}

	/**
	 * Returns the number of rows changed.
	 */
	protected int update(String sql, Object[] params)
	{
		return executeUpdate(sql, params);
	}

	private int executeUpdate(String sql, Object[] params)
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = getConnection();
			stmt = prepare(conn, sql, params);
			return stmt.executeUpdate();
		}
		catch (SQLException ex)
		{
			throw new RuntimeException(new StringBuilder("update failed: ").append(sql).toString(), ex);
		}
		finally
		{
			close(stmt);
			close(conn);
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException
	{
		PreparedStatement stmt = conn.prepareStatement(sql);
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				stmt.setObject(i + 1, params[i]);
			}
		}
		return stmt;
	}

	/**
	 * jdbc:mariadb://host:port/schema from the preference store. The driver is used directly,
	 * because inside OSGi DriverManager does not see the driver embedded in this bundle.
	 */
	private static Connection getConnection() throws SQLException
	{
		IPreferenceStore store = ReviewPlugin.getDefault().getPreferenceStore();
		String url = new StringBuilder("jdbc:mariadb://").append(store.getString(GeneralPreferencePage.DBSOURCE_HOSTNAME).trim()).append(":")
				.append(store.getString(GeneralPreferencePage.DBSOURCE_PORT).trim()).append("/").append(store.getString(GeneralPreferencePage.DBSOURCE_SCHEMA).trim())
				.toString();
		Properties props = new Properties();
		props.setProperty("user", store.getString(GeneralPreferencePage.DBSOURCE_USER));
		props.setProperty("password", store.getString(GeneralPreferencePage.DBSOURCE_PASSWD));
		props.setProperty("connectTimeout", String.valueOf(CONNECT_TIMEOUT * 1000));
		Connection conn = new org.mariadb.jdbc.Driver().connect(url, props);
		if (conn == null)
		{
			throw new SQLException(new StringBuilder("not a mariadb url: ").append(url).toString());
		}
		return conn;
	}

	private static void close(AutoCloseable closeable)
	{
		if (closeable == null)
		{
			return;
		}
		try
		{
			closeable.close();
		}
		catch (Exception ex)
		{
			log.warning(new StringBuilder("close failed: ").append(ex.getMessage()).toString());
		}
	}
}
