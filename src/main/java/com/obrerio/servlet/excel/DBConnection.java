/*
 * Hands out pooled Oracle connections, keeping one connection cache per URL and credential set in
 * a caller-supplied map so repeated calls with the same arguments reuse the same pool.
 */
package com.obrerio.servlet.excel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.pool.OracleConnectionCacheImpl;

public class DBConnection {
	
	public Connection getOracleConnection(HashMap connectionList, String connectURL, String u, String p) throws SQLException {
		OracleConnectionCacheImpl ds = (OracleConnectionCacheImpl) connectionList.get(connectURL+u+p); // lookup cache by url and credentials
		if ( ds == null ) { // Create a new connection cache since none exists
			System.out.println("Connecting to oracle database, url="+connectURL+" user="+u);
			ds = new OracleConnectionCacheImpl();
			ds.setURL(connectURL);
			ds.setUser(u);
			ds.setPassword(p);			
			// Each cache holds at most five connections.
			ds.setMaxLimit(5);
			ds.setCacheScheme(1);
			// Stored before the first connection is taken, so later calls with the same URL, user
			// and password reuse this cache.
			connectionList.put(connectURL+u+p, ds);
		}
		return ds.getConnection();
	}
}
