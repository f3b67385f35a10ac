/*
 * Runs SQL sent as HTTP request parameters against a MySQL or Oracle database and returns query
 * results as XML. doPost checks a license, then admits the loopback address, an authenticated user
 * or a listed host or network prefix. It opens one connection from DB_URL, DB_USER, DB_PASSWORD
 * and DB_TYPE, then makes two passes over the parameter names. The first pass runs CMD__
 * statements and builds INSERT and UPDATE SQL from INS__ and UPD__ text blocks through toSqlValue
 * and escapeSql. The second pass runs each SEL_ query through queryRows and appends its rows to
 * one <data> reply. DB_TRANSACTION makes the whole first pass one transaction, while a
 * __TRANSACTION suffix gives a single INS__ or UPD__ block its own.
 */
package com.obrerio.servlet.excel;

import com.obrerio.service.DWSDataServer;
import com.obrerio.util.HexDesUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/****
 * Insert example:
 * 		param INS__<table name>[__TRANSACTION] = 
 * 		first line: comma separated column names
 * 		following lines: comma separated column values
 * Update example:
 * 		param UPD__<table name>[__TRANSACTION] = 
 * 		first line: key columns (use __ to separate multiple keys), then comma separated column names
 * 		following lines: comma separated key values, then column values
 * ****/
public final class DbServlet extends HttpServlet {

  /**
   * Handed to the Oracle connection factory on every Oracle connect; one map for the servlet
   * instance, shared by all requests.
   */
  private HashMap	connectionProps = new HashMap();

  /**
   * Loaded and registered with DriverManager on the first non-Oracle connect, then kept so later
   * connects skip the loading.
   */
  private Driver mysqlDriver = null;
  /**
   * One pair of flags for the servlet instance, reset by each request from DEBUG_ALL and
   * DEBUG_INOUT.
   */
  private boolean debugAll = false;
  private boolean debugInOut = false;
  // date formats used when building SQL values
  private static  String oracleDateMask = "YYYY.MONTH.DD HH24:MI:SS";
  /**
   * Used for dates on non-Oracle databases; the formatted text is then quoted like any other
   * string.
   */
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
  /**
   * Java pattern used inside TO_DATE for Oracle dates, paired with oracleDateMask as the Oracle
   * format argument.
   */
  private static  String oracleDateFormatPattern = "MM/dd/yyyy H:mm:ss";

  public final void destroy() {
    super.destroy();	
    System.out.println("Destroy called");
  }

  /**
   * GET is handled exactly like POST, so the same parameters also work in a query string.
   */
  public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      doPost(request,response);
  }

  /**
   * Work runs in a fixed order: access check, connect, write pass, commit, read pass, reply. Any
   * error ends as a ServletException, and the finally block closes whichever connection is
   * current.
   */
  public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	// A failed license check ends the request here, with nothing written by this method.
	if (!DWSDataServer.checkLicense(request, "DBAccess"))
		return;
    String remoteAddr = request.getRemoteAddr();
    // Only this exact loopback text skips the checks; every other client needs a remote user or a
    // trusted-host entry.
    if (!remoteAddr.equals("127.0.0.1")) {
    	// check if user is authenticated
    	if(request.getRemoteUser() == null || request.getRemoteUser().length() == 0) {
    		// check if host is trusted
	    	// an address without dots (IPv6) has no network prefix
	    	String networkPrefix = remoteAddr.lastIndexOf(".") == -1 ? remoteAddr : remoteAddr.substring(0, remoteAddr.lastIndexOf(".") + 1);

	    	// A host passes if its full address or its prefix up to and including the last dot is
	    	// a key in the trusted-host map, so one entry can admit a whole network.
	    	if (!(DWSDataServer.loadTrustedHosts().containsKey(remoteAddr) 
	    			|| DWSDataServer.loadTrustedHosts().containsKey(networkPrefix))) {
	    	   System.out.println("********* Invalid access from host " + request.getRemoteHost() +" *********");
	    	   throw new ServletException("User not logged in");
	    	}
    	
		
	    	// debugAll still holds the previous request's setting here, because it is reset from
	    	// DEBUG_ALL only further down.
	    	if (debugAll)
		   System.out.println("********* DB Request from host " + request.getRemoteHost() +" *********");
    	}
    }
    Connection conn = null;
    String url = null;
    String username=null;
    String password=null;
    try {
    	
    	// A missing DB_URL becomes empty text so trim cannot fail. DB_TYPE defaults to mysql, and
    	// any value other than oracle takes the DriverManager path.
    	url = request.getParameter("DB_URL");
    	if (url == null)
    		url = "";
    	url = url.trim();
    	username = request.getParameter("DB_USER");
    	password =request.getParameter("DB_PASSWORD");
    	String db_type = request.getParameter("DB_TYPE");
    	debugAll = "true".equals(request.getParameter("DEBUG_ALL"));
    	debugInOut = "true".equals(request.getParameter("DEBUG_INOUT"));

    	// With DB_TRANSACTION=true auto-commit is off for the whole write pass, which commits once
    	// after it. Without it, each statement commits as it runs, except inside __TRANSACTION
    	// blocks.
    	boolean transaction = "true".equals(request.getParameter("DB_TRANSACTION"));
    	if (db_type==null) db_type="mysql";
    	

  		conn = openConnection(url, username, password, db_type);
		if (conn == null) {
        	throw new ServletException("Unable to connect to database");
		}
        if (transaction)
        	conn.setAutoCommit(false);
        if (debugAll)
        	System.out.println("Request from  host " + request.getRemoteAddr());

        
        // Execute commands, inserts and updates
        Enumeration paramNames = request.getParameterNames();
        // Every command reuses one Statement variable and one SQL buffer; each statement is closed
        // in its own finally block.
        Statement s = null;
        StringBuffer sq = null;
        
		// Commands run in the order getParameterNames yields them, which the servlet API leaves to
		// the container.
		while(paramNames.hasMoreElements()) {
		   String pName = (String) paramNames.nextElement();
		   String pv = request.getParameter(pName);
		   // The literal text [object Object] counts as empty, so each branch below skips that
		   // parameter.
		   if ("[object Object]".equals(pv))
		      pv = "";
		   if (debugInOut)
			System.out.println("Parameter: " + pName + "=" + pv);
		   // per command transaction flag
		   boolean localTransaction = false;
		   // CMD__ values run as given. With DB_TRANSACTION a failure rolls back the work so far
		   // and aborts the request; otherwise the error is only logged and the loop moves on to
		   // the next parameter.
		   if (pName.startsWith("CMD__")) {
		      if (pv.trim().length() == 0)
		         continue;
		      try {
		         s = conn.createStatement();
		         if (debugAll || debugInOut)
		            System.out.println("Insert sql:" + pv);
		         s.execute(pv);
		      } catch(Exception sqe) {
		    	System.out.println("DB Error, SQL=" + pv);
		    	sqe.printStackTrace();  
		    	if (transaction) {
		    		try {
		    	   	   conn.rollback();
		    		} catch(Exception rae) {}
		    		if (transaction) {
		 	         throw new ServletException("Database error " +sqe.getMessage());		      		
		    		}
		         closeConnection(conn);
		  		 conn = openConnection(url, username, password, db_type);		      	
		    	}
		      } finally {
		        if (s != null) s.close();
		      }
		   } 
		   else if (pName.startsWith("INS__")){
			      if (pv.trim().length() == 0)
				         continue;
			      // The name has the layout INS__table[__TRANSACTION], so INS__orders__TRANSACTION
			      // targets orders with its own transaction. Any third part other than TRANSACTION
			      // is ignored.
			      String[] cmds = pName.split("__");
			      String tableName = cmds[1];
			      String[] colValues = null;
			      if ((cmds.length > 2) && cmds[2].equals("TRANSACTION"))
			    	  localTransaction = true;
			      if (localTransaction)
			    	  conn.setAutoCommit(false);
			      // The first line is copied verbatim as the column list and each later line is
			      // one row, so a value cannot contain a newline.
			      colValues = pv.split("\n");
			      if (colValues.length < 2) {
			    	  throw new ServletException("Invalid request, both header and data are needed for an insert");
			      }
			  
			      for (int i=1; i < colValues.length; i++) {
				      // Rows are split on commas, and a value starting with a quote is rejoined
				      // with the following pieces until one ends in a quote. Example: 1,"Smith,
				      // John",null splits into 1 / "Smith / John" / null and yields '1','Smith,
				      // John',null.
				      String[] colValueArr = colValues[i].trim().split(",");
				      sq = null;
				      
				      try {
	
				    	  sq = new StringBuffer("INSERT INTO " + tableName + "( " + colValues[0]+") VALUES (");
				    	  String delim="";
				    	  for (int ind = 0; ind < colValueArr.length; ind++) {
				    		  String value = colValueArr[ind];
				    		  // is it quoted?
				    		  if (value.startsWith("\"") || value.startsWith(" \"")) {
				    			  value = value.substring(value.indexOf("\"")+1).trim();
				    			  if (value.endsWith("\"")) {
				    				  // quoted whole: no commas to rejoin
				    				  value = value.substring(0,value.lastIndexOf("\""));
				    			  } else {
				    				  for (int k = ind+1; k < colValueArr.length; k++) {
				    					  value += "," + colValueArr[k];
				    					  // ind moves with k so the outer loop resumes after the
				    					  // last piece used. If no piece closes the quote, the
				    					  // rest of the row becomes this one value.
				    					  ind++;
				    					  if (value.endsWith("\"") || value.endsWith("\" ")) {
				    						  value = value.substring(0,value.lastIndexOf("\""));
				    						  break;
				    					  }
				    				  }
				    			  }
				    		  }
				    		  value = value.trim();
				    		 // toSqlValue returns null for the text null, and string concatenation
				    		 // writes that as the SQL word null. Every other value goes in as a
				    		 // quoted string, numbers included.
				    		 sq.append(delim+toSqlValue(value,db_type ));
				    		 delim = ",";
				    	  }
				    	  
				    	  sq.append(")");
				          s = conn.createStatement();
				          if (debugAll || debugInOut)
				              System.out.println("Insert sql:" + sq);
				          s.execute(sq.toString());
				      } catch(Exception sqe) {

				    	System.out.println("DB Error, SQL=" + sq);
				    	sqe.printStackTrace();  
				    	// With no transaction a bad row is only logged and the next row is tried.
				    	// With DB_TRANSACTION everything rolls back and the request fails. With
				    	// only __TRANSACTION the block rolls back and a fresh connection replaces
				    	// the old one.
				    	if (!localTransaction && !transaction)
				    		continue; // log and continue for non-transactional commands
				    	try {
				    	   	   	conn.rollback();
				    	} catch(Exception rae) {}
				      	if (transaction) {
				 	         throw new ServletException("Database error " +sqe.getMessage());		      		
				      	}
				         // The fresh connection uses the same URL, user and type, so the block's
				         // commit below has nothing left to commit on it.
				         closeConnection(conn);
				         conn = openConnection(url, username, password, db_type);		      	
				         // the command's own transaction is rolled back: none of its other rows run
				         conn.setAutoCommit(false);
				         break;
				      } 
				      finally {
					        // If building the SQL failed before createStatement, this closes the
					        // previous statement again, which JDBC treats as a no-op.
					        if (s != null) s.close();
				      }
			    	  
				    }

		   }
		   else if (pName.startsWith("UPD__")) {
			      if (pv.trim().length() == 0)
			         continue;
			      // The name has the layout UPD__table[__TRANSACTION], and the transaction and
			      // failure rules match INS__.
			      String[] cmds = pName.split("__");
			      String tableName = cmds[1];
			      String[] colValues = null;
			      if ((cmds.length > 2) && cmds[2].equals("TRANSACTION"))
			    	  localTransaction = true;
			      if (localTransaction)
			         conn.setAutoCommit(false);
			      colValues = pv.split("\n");
			      if (colValues.length < 2) {
			    	  throw new ServletException("Invalid request, need both header and data");
			      }
			      // The first header entry holds the key columns joined by __ and the rest are the
			      // columns to set, so a header with only keys is rejected.
			      String[] hdrs=colValues[0].split(",");
			      if (hdrs.length == 1) {
			    	  throw new ServletException("Invalid request, both header and data are needed for an update");
			      }
			      for (int i=1; i < colValues.length; i++) {
				      String[] colValueArr = colValues[i].trim().split(",");
				      sq = null;
				      try {
		
				    	  sq = new StringBuffer("UPDATE " + tableName + " SET ");
				    	  String delim="";
				    	  String whereClause = " WHERE ";
				    	  String value;
				    	  // Example: UPD__items with header id__region,name,price and row
				    	  // 7,EU,"Widget, large",9.5 gives UPDATE items SET name = 'Widget,
				    	  // large',price = '9.5' WHERE id = '7' and region = 'EU'.
				    	  String[] keyColumns=hdrs[0].split("__");
				    	  String keyDelim = "";
				    	  int pos = 0;
				    	  // Key values come first in the row, one per key column, with the same
				    	  // quote rejoining, which leaves pos at the first value to set. A row
				    	  // with fewer values than keys throws ArrayIndexOutOfBoundsException,
				    	  // which the catch treats like a SQL error.
				    	  for(int k = 0; k < keyColumns.length; k++) {		 		    		 
				    		 value = colValueArr[pos++];
				    		 if (value.startsWith("\"") || value.startsWith(" \"")) {
				    			  value = value.substring(value.indexOf("\"")+1);
				    			  if (value.trim().endsWith("\"")) {
				    				  // quoted whole: no commas to rejoin
				    				  value = value.substring(0,value.lastIndexOf("\""));
				    			  } else {
				    				  for (;pos < colValueArr.length;) {
				    					  value += "," + colValueArr[pos++];
				    					  if  (value.endsWith("\"") || value.endsWith("\" ")) {
				    						  value = value.substring(0,value.lastIndexOf("\""));
				    						  break;
				    					  }
				    				  }
				    			  }
				    		 }
				    		 value = value.trim();
				    		 whereClause += keyDelim + keyColumns[k] + " = " + toSqlValue(value, db_type);
				    		 keyDelim = " and ";		    		 
				    	  }
				    	  // k walks hdrs from 1 while pos walks the row. A quoted value that spans
				    	  // pieces moves pos onto its closing piece, and the final pos++ steps
				    	  // past it. More values than set columns makes hdrs[k] throw, which is
				    	  // handled like a SQL error.
				    	  for (int k=1; pos < colValueArr.length; k++) {
				    		 value = colValueArr[pos];
				    		 // Is it literal?
				    		 if ( value.startsWith("\"") || value.startsWith(" \"")) {
				    			 value = value.substring(value.indexOf("\"")+1);
				    			 if (value.trim().endsWith("\"")) {
				    				 // quoted whole: no commas to rejoin
				    				 value = value.substring(0,value.lastIndexOf("\""));
				    			 } else {
				    				 for (pos++ ;pos < colValueArr.length; pos++) {
				    					 value += "," + colValueArr[pos];
				    					 if (value.endsWith("\"") || value.endsWith("\" ")) {
				    						 value = value.substring(0,value.lastIndexOf("\""));
				    						 break;
				    					 }
				    				 }
				    			 }
				    		 }
				    		 value = value.trim();
				    		sq.append(delim+ hdrs[k] + " = " + toSqlValue(value,db_type ));
				    		delim = ",";
				    		pos++;
				    	  }
				    	  sq.append(whereClause);
				    	  
				          if (debugAll || debugInOut)
				              System.out.println("Update sql:" + sq);
				          s = conn.createStatement();
				          // The affected-row count is printed whatever the debug flags say; zero
				          // means no row matched the keys.
				          int rowCnt = s.executeUpdate(sq.toString());
				          System.out.println("Number of records updated:"+ rowCnt);
				      } catch(Exception sqe) {

				    	System.out.println("DB Error, SQL=" + sq);
				    	sqe.printStackTrace();  
				    	if (!localTransaction && !transaction)
				    		continue; // log and continue for non-transactional commands
				    	try {
				      	   conn.rollback();
				    	} catch(Exception rae) {}
				      	if (transaction) {
				 	         throw new ServletException("Database error " +sqe.getMessage());		      		
				      	}
				         closeConnection(conn);
				  		 conn = openConnection(url, username, password, db_type);		      	
				         // the command's own transaction is rolled back: none of its other rows run
				         conn.setAutoCommit(false);
				         break;
				      } finally {
					        if (s != null) s.close();
				      }
			      }
		   }
	       // A block's own transaction commits once all its rows have run.
	       if (localTransaction)
			conn.commit();
	       // the commands that follow commit as they run, unless the whole request is a transaction
	       if (localTransaction && !transaction)
			conn.setAutoCommit(true);
	    }
	    // The request-wide commit happens only if every write parameter succeeded, and it comes
	    // before any SEL_ query runs.
	    if (transaction)
	    	conn.commit();

    	// Every SEL_ result goes into this one buffer, which is written once at the end, so a
    	// failing later query means this method sends no data at all.
    	StringBuffer xml = new StringBuffer("<data>\n");
    	PrintWriter out = response.getWriter();

        // Do a query
        Enumeration selParams =request.getParameterNames();
        // This second pass walks the same parameters and runs only SEL_ names that have non-empty
        // values.
        while (selParams.hasMoreElements()) {
			   String pName = (String) selParams.nextElement();
			   String pv = request.getParameter(pName);
			   if ("[object Object]".equals(pv))
			      pv = "";			   
			   if (debugInOut)
				System.out.println("Parameter: " + pName + "=" + pv);
			   if (!pName.startsWith("SEL_") || pv.trim().length() == 0)
				   continue;
		       // The name has the layout SEL__table[__maxRows[__offset]], so
		       // SEL__customers__50__200 returns up to 50 rows starting at row 201, each inside
		       // customers tags. A name with no __ part makes cmds[1] throw and fails the request.
		       String[] cmds=pName.split("__");
		       int maxRows = 0;
		       String tableName = cmds[1];
		       if ( cmds.length > 2 )
		          maxRows = HexDesUtil.parseInteger(cmds[2]);			      
		       // A limit of 0, whether given or absent, means 100.
		       if (maxRows==0) 
		          maxRows = 100;

		       int rowOffset = 0;
		       if ( cmds.length > 3 )
			          rowOffset = HexDesUtil.parseInteger(cmds[3]);
   			       
		       // Get all rows
		       List rows = queryRows(conn, pv.trim(), maxRows, rowOffset);
		   

		       
		       // header
		       List fieldNames = new ArrayList();
		       // Tag names come from the first row's keys in HashMap order, not in the query's
		       // column order. Every row has the same keys, because queryRows stores every column.
		       if (rows.size() > 0) {
		    	  HashMap map = (HashMap) rows.get(0);
		    	  Set nameSet = map.keySet();
		          for (Object objField : nameSet) {
		        	  fieldNames.add(objField);
		          }   
		       }
		       
		       // Loop through all rows
		       for (int i=0; i < rows.size(); ++i) {
			      // get current row
			      HashMap row = (HashMap) rows.get(i);
			      
			      // open row tag
			      xml.append("<" + tableName + ">\n");
			      
			      for (int j=0; j < fieldNames.size(); j++) {
			    	  String field = (String) fieldNames.get(j);
				      // queryRows stores empty text for SQL NULL, so no value here is null.
				      String fieldValue = HexDesUtil.escapeXml(String.valueOf(row.get(field)));
				      // write out tag fieldName=fieldValue
				      xml.append("<" + field + ">" + fieldValue + "</" + field + ">\n");
			      }
			      
			        // close row tag
			      xml.append("</" + tableName + ">\n");

		        }
			}
		    	
			    
        // close data tag
        xml.append("</data>\n");

        String xmlData = xml.toString();
        // if any data, write data
        if (xmlData != null)
        {
           if (debugInOut)
        	   System.out.println(xmlData);
           out.write(xmlData);
        }
        
    } catch(Throwable e) { 
    	// Any failure, including the ServletExceptions thrown above, is printed and rethrown as a
    	// new ServletException that carries only the message.
    	e.printStackTrace();  
    	throw new ServletException(e.getMessage());	

    } finally {
      // If a failed __TRANSACTION block replaced the connection, the replacement is the one closed
      // here.
      if (conn != null) closeConnection(conn);
    }
    
  }
  /**
   * Synchronized on the servlet instance, so the one-time driver registration runs once. Oracle
   * connections come from DBConnection with connectionProps; every other type goes through
   * DriverManager, which picks a driver that accepts the URL.
   */
  private synchronized Connection openConnection(String url, String uid, String password, String dbType) throws Exception {
  	
    try {
       Connection conn = null;
       if ("oracle".equalsIgnoreCase(dbType)) {
    	   
           DBConnection dbc = new DBConnection();
		   return dbc.getOracleConnection(connectionProps, url, uid, password);
       }
	   else if (mysqlDriver==null) {
	 		// A missing driver class throws ClassNotFoundException, which is printed and rethrown
	 		// below.
	 		Class driverObject = Class.forName("com.mysql.jdbc.Driver");			
	 		mysqlDriver = (Driver) driverObject.newInstance();

	 		DriverManager.registerDriver(mysqlDriver);
	 		if (debugAll)
	 		   System.out.println("Connecting to mysql database, url=" + url 
	 				+ " user=" + uid + " passwd=****");
	 	}
		conn = DriverManager.getConnection(url, uid, password);
 	  return conn;

    } catch (Exception ex)
	{
	   ex.printStackTrace();
	   throw ex;	
    }
  }

 /**
  * A null or already closed connection is ignored, and close errors are printed rather than
  * thrown, so it can run inside finally blocks.
  */
 private static synchronized void closeConnection(Connection conn) {
     if (conn == null)
     	return;
     try	 {
         if (conn.isClosed())
           return;
         conn.close();
     	} catch (Exception ex)	{
     		ex.printStackTrace();	    }
 }

 /**
  * Returns up to maxRows rows after skipping rowOffset rows, each row a HashMap from column label
  * to string value.
  */
 private List queryRows(Connection conn, String query, int maxRows, int rowOffset) throws SQLException {

  // Negative offsets are rejected; in doPost this surfaces as a ServletException.
  if (rowOffset < 0)
      throw new IllegalArgumentException("Invalid row offset specified:"+rowOffset);

  // Initialize
  List rows = new ArrayList();
  Statement s = null;
  ResultSet rset = null;
  int rc = 0;
  try {
    // Use type ResultSet.TYPE_SCROLL_INSENSITIVE to provide server side scrolling
    if (rowOffset == 0)
       s = conn.createStatement();
    else
       s = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    if (debugAll)
    	System.out.println(query + " row offset=" + rowOffset);
    // Each query gets a 240-second timeout through the driver.
    s.setQueryTimeout(240);
    rset = s.executeQuery(query); // query the result
    if (rset == null) {
    	s.close();
        return rows; // return empty result
    }
    // A limit of 0 means 100 here too.
    if (maxRows == 0)
    	maxRows = 100;
    if (rowOffset > 0) { // are we scrolling server side
    	// absolute(n) leaves the cursor on row n, so next() starts at row n+1, and an offset of
    	// 200 returns rows from 201. An offset at or past the end gives an empty list.
    	if (!rset.absolute(rowOffset)) { // scroll and check if successfully moved
    		return rows; // return empty result
    	}
    }
    // Now copy the result to the user List
    ResultSetMetaData rsmd = null; // Field meta data
    while( rset.next() ) {
       HashMap columnsMap = new HashMap(); // row structure
       if (rsmd==null)
          rsmd = rset.getMetaData();
       for(int i=1;i<=rsmd.getColumnCount();++i) {
    	  // Keys are column labels, so aliases name the XML tags, and two columns with the same
    	  // label share one map entry.
    	  String key=rsmd.getColumnLabel(i);
    	  String value;
    	  try {
    	      // Text conversion is tried first. If getString fails, the String.valueOf of the
    	      // object is used and the failure is logged.
    	      value=rset.getString(key);
    	  } catch(Exception e) {
    		  // try get as object
    		  Object o = rset.getObject(key);
    	  	  if (o != null) {
    			  value = String.valueOf(o);
     			  System.out.println("Exception converting "+key+", value = " +value
    					  +" :" + e.getMessage());
    	  	  }
    	  	  else
    	  		  value = null;
    	  }
    	  // SQL NULL is stored as empty text, so callers cannot tell NULL from an empty string.
    	  if (value == null) {
    		 value = "";
    	  }
    	  columnsMap.put(key,value);
       }
       ++rc;
       rows.add(columnsMap); // add the row result
       // Counting stops at maxRows, so a negative limit stops after the first row.
       if (rc  >= maxRows) // was max rows exceeded
           break;
    }
	if (debugAll)
	    System.out.println("Number of rows =" + rc);
  } catch (SQLException ex) {
      System.out.println(ex);
      System.out.println("Error sql=" + query);
      // The query is logged and the error rethrown, while finally still closes the result set and
      // the statement.
      throw ex;
    }  finally {
     if (rset!=null)
        rset.close(); // close result set
     if (s!=null)
        s.close();    // close statement
    }
  return rows;
}

/**
 * Convert string into sql valid value with quotes ie quoted strings
 * @param field Object
 * @param dbType database type
 * @return String
 */
private static String toSqlValue(Object field, String dbType) {
    // The null result is meant for string joins, where the caller writes it as the SQL word null.
    if( field == null ) {
      return null;
    } else {
      if( field instanceof String ) {

    	  // Only the exact lowercase text null maps to SQL NULL, so that word cannot be stored as
    	  // a string this way.
    	  if( field.equals("null") ) {
          return null;
        } else {
          // Example: O'Brien becomes 'O''Brien'.
          return "'"+escapeSql((String)field)+"'";
        }
      } else if ((field instanceof java.util.Date) || (field instanceof java.sql.Date)) {
    	  // Oracle dates are wrapped in TO_DATE with the US-locale pattern and the Oracle mask.
    	  // Other databases get dateFormat text, quoted as a string.
    	  if ("oracle".equalsIgnoreCase(dbType))
		  
		     return  "TO_DATE('" 
		         + (new SimpleDateFormat(oracleDateFormatPattern, Locale.US)).format((Date)field)
		         + "','"+oracleDateMask+"')";
    	  else
    	     return (toSqlValue(dateFormat.format((java.util.Date)field), dbType));
      } else if (field instanceof Vector) {
	       // Builds a parenthesised list: a Vector holding the Integer 1 and the text a gives
	       // (1,'a'). An empty Vector gives only ")".
	       StringBuffer sb = new StringBuffer();
	       Vector vector = (Vector)field;
	       String seperator = "(";

	       for (int i=0; i < vector.size(); i++) {
             sb.append(seperator);
             sb.append(toSqlValue(vector.elementAt(i), dbType));
	         seperator=",";
	       }

	       sb.append(")");

	       return sb.toString();
      } else {
    	  // Numbers go unquoted, and any other type is quoted using its toString.
    	  if (field instanceof Number)
    		  return field.toString();
  	      return "'"+field.toString()+"'";
      }
    }
}

/**
 * Escape single quotes sql string
 * @param sql String
 * @return String
 */
private static String escapeSql(String sql) {
    // Doubles each single quote by recursing on the text after it, so 'a' becomes ''a''.
    int  index;
    if((index = sql.indexOf("'")) == -1) {
      return sql;
    }
    if( index == 0 ) {
      return "''"+escapeSql(sql.substring(index+1));
    }
    // A quote in the last position ends the recursion early, since nothing follows it.
    if( index == sql.length()-1 ) {
      return sql.substring(0,index) + "''";
    }
    return sql.substring(0,index)+ "''" +
    escapeSql(sql.substring(index+1));
}



  /**
   * Nothing is set up here: the driver loads on the first connect, and each request opens its own
   * connection.
   */
  public final void init() {
  }
}
