/*
 * Runs as a service under the Tanuki wrapper: main hands an instance to WrapperManager, whose
 * start callback reads port, timeout and base-path arguments and launches a ServerStarter thread
 * that creates and stores the Jetty server, while stop halts the Excel worker and that server.
 * Static fields are shared with the servlets and hold the servlet instances, the local IP address
 * and the last license result. checkLicense decides per request whether a client may proceed and
 * caches accepted clients. loadTrustedHosts builds a map of IP addresses from a text file,
 * expanding last-octet ranges.
 */
package com.obrerio.service;

import com.obrerio.servlet.excel.DbServlet;
import com.obrerio.servlet.excel.ExcelAccessServlet;
import com.obrerio.servlet.excel.MSProjectServlet;
import com.obrerio.util.HexDesUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.jetty.Server;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class DWSDataServer implements WrapperListener {

	private Server jettyServer;
	/**
	 * Default listening port, replaced by the first start argument before the server thread reads
	 * it.
	 */
	private static int port = 8091;

	/**
	 * Filled in by ServerStarter.run on its own thread, so these stay null until that thread has
	 * run.
	 */
	public static ExcelAccessServlet excelAccessServlet = null;
	public static DbServlet dbAccessServlet = null;
	public static MSProjectServlet msProjectAccessServlet = null;

	/**
	 * Parsed once as yyyyMMdd into buildDate; the build's age in hours selects the grace periods
	 * in checkLicense.
	 */
	private static String buildDateString = "20091005";
	private static String hostName = null;
	public static String ipAddress = null;
	private static Date buildDate = null;
	private static int dayOfYear = -1;
	/**
	 * Clients already accepted; only the keys matter, every value is an empty string.
	 */
	private static HashMap verifiedHosts = new HashMap();
	private static String licenseKey = null;
	private static String[] specialHosts = {"buildhost.example"};
	/**
	 * Read through isLicensed; each path of checkLicense that returns after the date parse, except
	 * a failed app-credentials check, sets it.
	 */
	private static boolean licensed = true;
	private static long lastCheckTime = 0;
	private static HashMap trustedHosts = null;

	
	public static void main(String[] args) {
		WrapperManager.start(new DWSDataServer(), args);
	}

	public Integer start(String[] args) {
		System.out.println("DWSServer: start()");
		
		if (args.length > 0) {
	        System.out.println("arg0: "+args[0]);
			// A non-numeric first argument makes new Integer throw NumberFormatException out of
			// start.
			port = new Integer(args[0]).intValue();
        }
		if (args.length > 1) {
	        System.out.println("arg1: "+args[1]);
			ExcelAccessServlet.setTimeout(args[1]);
		}
		if (args.length > 2) {
	        System.out.println("arg2: "+args[2]);
	        // Appends a trailing slash when missing, e.g. C:/data becomes C:/data/.
	        if (!args[2].endsWith("/")) args[2] = args[2] + "/";
			ExcelAccessServlet.setBasePath(args[2]);
		}
		
		System.out.println("Starting Server Thread");
		// Jetty is built and started on a separate thread so start returns at once; returning null
		// tells the wrapper that startup succeeded.
		new ServerStarter(this, new Integer(port)).start();

		return null;
	}


	/**
	 * Each shutdown step has its own try, so a failure stopping the worker still lets Jetty stop;
	 * exitCode is returned unchanged to the wrapper.
	 */
	public int stop(int exitCode) {
		System.out.println("DWSServer: stop(" + exitCode + ")");
		try {
			// Shutdown the background worker
			ExcelAccessServlet.worker.setStopped(true);
			ExcelAccessServlet.worker.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// jettyServer is still null if stop runs before ServerStarter has created the server.
		try {
			// Shutdown the Jetty Server
			if ( jettyServer != null )
				jettyServer.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exitCode;
	}
	
	public void controlEvent(int event) {
		System.out.println("DWSServer: controlEvent(" + event + ")");
		// A logoff while running as a service is ignored so the service outlives the user session;
		// every other event stops with exit code 0.
		if ((event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT)
				&& (WrapperManager.isLaunchedAsService())) {
			// Ignore
			System.out.println("DWSServer:   Ignoring logoff event");
		} else {
			WrapperManager.stop(0);
			// Will not get here.
		}
	}

	// Stops the server when this instance is finalized
	public void finalize(){
		Date date = new Date();
		System.out.println(date.toString() + ": Finalize called");
		stop(0);
	}
	
	/**
	 * Checks in order: the accepted-client cache, the local key file decrypted against the host
	 * name, a 30-day window from the build date, a further 5 days when no LICENSE__APP parameter
	 * is sent, then app credentials from the request. Returns false only when both parameters are
	 * sent and fail.
	 */
	public static boolean checkLicense(HttpServletRequest req, String clientInfo) {
		// Discover any host info
		if ( hostName == null ) {
			InetAddress addr;
			try {
				addr = InetAddress.getLocalHost();
				hostName = addr.getHostName().toLowerCase();
				ipAddress = addr.getHostAddress();
				System.out.println("Local machine - hostname: "+hostName+" ip: "+ipAddress);
				
				BufferedReader in = null;
				try {
					in = new BufferedReader(new FileReader("../LicenseKey.txt"));
				    String str;
				    while ((str = in.readLine()) != null) {
						if ( str.trim().length() == 0 ) continue;
						licenseKey = str.trim();
				    }
				    in.close();
				} catch (Exception e) {
				} finally {
					try { if ( in != null ) in.close(); } catch ( Exception e ) {}
				}
				
			} catch ( UnknownHostException e ) {
			}
		}
			
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
		if (buildDate == null) {
			try {
				buildDate = formatter.parse(buildDateString);
			} catch ( Exception ex ) {
				// If the build date can't be parsed, every client is accepted.
				return true;
			}
		}
		Calendar currentDate = Calendar.getInstance();
		
		// Skip clients already seen when the day matches the cached day
		int curDay = currentDate.get(Calendar.DAY_OF_YEAR);
		if ( curDay == dayOfYear ) {
			if ( verifiedHosts.containsKey(clientInfo) ) {
				return true;
			}
		}
		// Recorded before any check, so only a failed app-credentials check removes it again.
		verifiedHosts.put(clientInfo, "");
		
		// Check the local license key against the host name
		if ( (hostName != null) && (licenseKey != null) ) {
			String hostLicence = "_acmesoftSingle";
			String entLicence = "_acmesoftEnt";
			// An exact match of the lowercased host name against specialHosts switches to a
			// different pair of key suffixes.
			for ( int i=0; i < specialHosts.length; i++ ) {
				if ( hostName.equals(specialHosts[i]) ) {
					hostLicence = "_dws";
					entLicence = "_dwsEnt";
				}
			} 
			// Accepted when the decrypted text contains clientInfo; the single-host suffix is
			// tried before the enterprise one.
			String checkLicense = HexDesUtil.decryptDes(licenseKey.trim(), hostName+hostLicence);
			if ( checkLicense != null && checkLicense.indexOf(clientInfo) != -1 ) {
				System.out.println("License key for "+hostName.trim()+" verified");
				licensed = false;
				return true;
			}
			checkLicense = HexDesUtil.decryptDes(licenseKey.trim(), hostName+entLicence);
			if ( checkLicense != null && checkLicense.indexOf(clientInfo) != -1 ) {
				System.out.println("License key for "+hostName.trim()+" verified");
				licensed = true;
				return true;
			}
			System.out.println("Invalid license key " + licenseKey.trim() + " for host " + hostName);
		}
		
		// If the current build date diff is less than 1 month
		long dateDiffHours = (currentDate.getTimeInMillis() - buildDate.getTime()) / (1000 * 60 * 60);
		// Example: a build 31 days old gives 744 hours, past the 720-hour window, so the request
		// parameters are consulted next.
		if ( (dateDiffHours < 30*24) ) {
			licensed = true;
			return true;
		}
		
		// Get possible app username and key
		String username = req.getParameter("LICENSE__APP");
		String licenseKey = req.getParameter("LICENSE__KEY");

		// If no username is present, allow for a few more days.
		if ( username == null  && dateDiffHours < 35*24) {
			System.out.println("This version of the software will expire in " + (35 - dateDiffHours/24) + 
							" days, please download a new version from www.acme-soft.example");
			licensed = true;
			return true;
		}
		else
			if ( (username != null) && (licenseKey != null) ) {
				// licenseKey here is the request parameter, which shadows the static key read from
				// the file.
				String checkLicense = HexDesUtil.decryptDes(licenseKey.trim(), username.trim()+"_acme-soft");
				if ( checkLicense != null && checkLicense.indexOf(clientInfo) != -1 ) {
					System.out.println("License key for "+username.trim()+" verified");
					licensed = true;
					return true;
				}
				System.out.println("Invalid key " + licenseKey.trim() + " for app " + username.trim());
				verifiedHosts.remove(clientInfo);
				return false;
			}
			else { // Expired without app credentials
				// Also reached when only one of the two parameters is sent: the request goes
				// through but isLicensed then reports false.
				licensed = false;
				return true;
			}
	}
	
	public static boolean isLicensed() {
		return licensed;
	}
	
	/**
	 * Each non-blank line not starting with # is one address, or a last-octet range when it holds
	 * both a dash and a dot.
	 */
	public static HashMap loadTrustedHosts() {
		// The cached listing is only returned while the clock reads 600000 ms or less
		long curTime = System.currentTimeMillis();
		if ( (trustedHosts != null) && (curTime <= 600000) )
			return trustedHosts;
		
		// A fresh map replaces the cache before reading, so a missing file yields an empty map and
		// a read error keeps only the lines loaded before it.
		trustedHosts = new HashMap();

		// Check for a trusted hosts file
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader("../TrustedHostIPs.txt"));
		    String str;
		    while ((str = in.readLine()) != null) {
				if ( str.trim().length() == 0 ) continue;
		    	// Asterisks become spaces and are trimmed, so 10.0.0.* is stored as 10.0.0.
		    	String ip = str.replace('*',' ').trim();
				if ( ip.startsWith("#") ) continue;
				// Check for range
		    	if ( (ip.indexOf("-") != -1) && (ip.indexOf(".") != -1) ) {
		    		// Construct prefix
		    		String prefix = ip.substring(0,ip.lastIndexOf(".")+1);
		    		String remainder = ip.substring(ip.lastIndexOf(".")+1);
		    		String[] parts = remainder.split("-");
		    		if ( parts.length == 2 ) {
		    			for(int i=HexDesUtil.parseInteger(parts[0]); (i <= HexDesUtil.parseInteger(parts[1]).intValue()) && (i < 255); i++ ) {
		    				trustedHosts.put(prefix+i, "");
		    			}
		    		}
		    	}
		    	else
		    		trustedHosts.put(str.replace('*',' ').trim(), "");
		    }
		    in.close();
		} catch (Exception pe) {
		} finally {
			try { if ( in != null ) in.close(); } catch ( Exception ex ) {}
		}
		
		return trustedHosts;
	}
	
	// Accessors used by ServerStarter
	static void setServer(DWSDataServer dws, Server server) {
		// Package-private so ServerStarter can store and fetch the Jetty server on the instance it
		// was given.
		dws.jettyServer=server;
	}
	static Server getServer(DWSDataServer dws) {
		return dws.jettyServer;
	}

}
