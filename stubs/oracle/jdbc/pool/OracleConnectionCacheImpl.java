/*
 * Stand-in for the Oracle driver's OracleConnectionCacheImpl, which no served Oracle driver still
 * holds (and no Oracle server runs here). It keeps the settings that DBConnection makes and opens
 * each connection through DriverManager, so any JDBC URL whose driver is on the class path works.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class OracleConnectionCacheImpl {
	private String url;
	private String user;
	private String password;

	public void setURL(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	// Connections are not pooled, so there is no limit or scheme to keep
	public void setMaxLimit(int maxLimit) {
	}

	public void setCacheScheme(int cacheScheme) {
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}
}
