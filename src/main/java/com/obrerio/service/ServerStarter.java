/*
 * Builds and starts the Jetty server on its own thread: it creates the server on the given port,
 * stores it on the DWSDataServer instance, maps four servlets under the root context with
 * resources taken from the working directory, and publishes three of those servlet instances
 * through DWSDataServer's static fields.
 */
package com.obrerio.service;

import com.obrerio.servlet.excel.DbServlet;
import com.obrerio.servlet.excel.ExcelAccessServlet;
import com.obrerio.servlet.excel.MSProjectServlet;
import com.obrerio.servlet.excel.SalesReportServlet;

import java.io.File;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.webapp.WebAppContext;
import org.tanukisoftware.wrapper.WrapperManager;

final class ServerStarter extends Thread {

    private Integer port = null;
    private DWSDataServer server = null;
	
	ServerStarter(DWSDataServer server, Integer port) {
        this.server = server;
        this.port = port;
    }
		
	public final void run() {
		// Stored before start so DWSDataServer.stop can reach the server while it is still
		// starting.
		DWSDataServer.setServer(this.server,new Server(port.intValue()));
		
        WebAppContext webapp = new WebAppContext(DWSDataServer.getServer(server), "dws", "/");
        
        // Use the working directory as the unpackaged base directory
        String path = new File("./").getAbsolutePath().replace('\\', '/');
        // Backslashes were turned to slashes first so this also matches Windows paths; the regex
        // dot matches any character, so C:/app/wrapper/. becomes C:/app/.
        path = path.replaceAll("wrapper/.", "");
        System.out.println("WebApp Base: "+path);
        webapp.setResourceBase(path);
        
		DWSDataServer.excelAccessServlet = new ExcelAccessServlet();
		webapp.addServlet(new ServletHolder(DWSDataServer.excelAccessServlet), "/ExcelAccess");

		DWSDataServer.dbAccessServlet = new DbServlet();
		webapp.addServlet(new ServletHolder(DWSDataServer.dbAccessServlet), "/DBAccess");

		DWSDataServer.msProjectAccessServlet = new MSProjectServlet();
		webapp.addServlet(new ServletHolder(DWSDataServer.msProjectAccessServlet), "/MSProjectAccess");

		// The one servlet whose instance is not kept in a static field.
		webapp.addServlet(new ServletHolder(new SalesReportServlet()), "/SalesReport");
		
		try {
			DWSDataServer.getServer(this.server).start();
		} catch ( Exception ex ) {
			ex.printStackTrace();
			// a server that can't listen ends the service
			WrapperManager.stop(1);
		}
	}

}
