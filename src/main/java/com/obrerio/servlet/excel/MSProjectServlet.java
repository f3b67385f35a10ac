/*
 * Handles spreadsheet-style cell requests against project files on behalf of HTTP clients and
 * hands the actual work to one background MsProjectMonitor thread. doPost checks the license and
 * the caller's host, then turns request parameter names into cell addresses of the form
 * project__sheet__row__col. Input values go into the worker's pending task map; output cells and
 * tables are queued under a random request key. The request then waits for the worker's answer and
 * finally queues any close or save command. Every step interrupts the worker so it wakes to
 * process the new entries; COM handles and project maps live in static fields shared through
 * package-private accessors.
 */
package com.obrerio.servlet.excel;

import com.obrerio.service.DWSDataServer;
import com.obrerio.util.HexDesUtil;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ne.so_net.ga2.no_ji.jcom.IDispatch;
import jp.ne.so_net.ga2.no_ji.jcom.ReleaseManager;

public final class MSProjectServlet extends HttpServlet {
	/**
	 * One monitor thread is shared by all requests. getWorker creates it on first use, and destroy
	 * clears it.
	 */
	private static MsProjectMonitor worker = null;
	/**
	 * Static COM handles and maps outlive any single request; other classes in this package read
	 * and replace them through the accessors at the end of the class.
	 */
	private static IDispatch appDispatch;
	private static IDispatch projectsDispatch;
	private static HashMap projectMap = new HashMap();
	private static HashMap lastAccessMap = new HashMap();
	private static HashMap saveOnCloseMap = new HashMap();
	private boolean debugAll = true;
	private boolean debugInout = false;
	public static int timeout = 5;
	
	/**
	 * Passed as the last argument to every HexDesUtil.inFolder call and exposed through
	 * getParentPath.
	 */
	private static String parentPath = "../";

	/**
	 * Clean up resources
	 */
	public final void destroy() {
		super.destroy();
		System.out.println("MSProjectAccess: Destroy called");
		// stop the worker; the next request starts a new one
		if (worker != null) {
			worker.setStopRequested(true);
			worker.interrupt();
			worker = null;
		}
	}

	/**
	 * The doGet method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 */
	public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		doPost(request, response);
	}

	/**
	 * The doPost method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to
	 * post.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 */
	public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		
		// On a failed license check the method returns without writing any response body.
		if(!DWSDataServer.checkLicense(request, "MSProjectAccess")){
			return;
		}

		String remoteAddr = request.getRemoteAddr();
		String filePath = request.getParameter("MSPROJECT_PATH");
		// The host check runs only for callers that are neither the loopback address nor an
		// authenticated user.
		if(!remoteAddr.equals("127.0.0.1") && (request.getRemoteUser() == null || request.getRemoteUser().length() == 0)) {
			// an address without dots (IPv6) has no network prefix
			String networkPrefix = remoteAddr.lastIndexOf(".") == -1 ? remoteAddr : remoteAddr.substring(0, remoteAddr.lastIndexOf(".") + 1);
			
			if(DWSDataServer.loadTrustedHosts().containsKey(remoteAddr) || DWSDataServer.loadTrustedHosts().containsKey(networkPrefix)) {
				// do nothing
			} else if (DWSDataServer.loadTrustedHosts().containsKey("")) {
				filePath = "";
			} else {
				System.out.println("********* Invalid access from host "+request.getRemoteHost()+" *********");
				throw new ServletException("User not logged in");
			}
			
			if(debugAll) System.out.println("********* MSProject Request from host "+request.getRemoteHost()+" *********");
		}
		

		String projectName = null;
		String sheetname = null;

		try {

			if (filePath == null) {
				filePath = "";
			}
			filePath = filePath.trim();
			// A non-empty folder always ends with a separator before file names are appended. For
			// example, "C:\data" becomes "C:\data/".
			if (filePath.length() > 0
					&& !(filePath.endsWith("/") || filePath.endsWith("\\"))) {
				filePath += "/";
			}

			String defaultProjectName = request
					.getParameter("MSPROJECT_FILENAME");
			String defaultSheetname = request.getParameter("EXCEL_SHEETNAME");
			HexDesUtil.inFolder(filePath + defaultProjectName, filePath, parentPath);

			debugAll = "true".equals(request.getParameter("DEBUG_ALL"));
			debugInout = "true".equals(request.getParameter("DEBUG_INOUT"));
			// general debug output is always switched on
			debugAll = true;
			if (debugAll)
				System.out.println("MSProject Request from "
						+ " host "+ request.getRemoteAddr());

			boolean hasLoadRequest = false;
			for (Enumeration e = request.getParameterNames(); e
					.hasMoreElements();) {
				String key = (String) e.nextElement();
				String data = request.getParameter(key).trim();
				if (debugInout)
					System.out.println("parmeter=" + key + " value=" + data);

				// A browser sends this text when it posts a JavaScript object, so the value is
				// treated as empty.
				if ("[object Object]".equals(data)) {
					data = "";
				}
				if (data.startsWith("\n"))
					data = data.substring(1);

				// Only the keys with prefixes I_, IROW_, ICOL_ and ITABLE_ write cells; every
				// other parameter is skipped here.
				if (!(key.startsWith("I_") 
						|| key.startsWith("IROW_")
						|| key.startsWith("ICOL_") 
						|| key.startsWith("ITABLE_"))) {
					continue;
				}

				hasLoadRequest = true;

				// The key parts are prefix, [file], [sheet], column and row, and missing parts
				// fall back to the request defaults. For example, "I__Plan.mpp__S1__B__4" gives
				// column 2 and row 4. With any other part count, row and col stay 0 and project
				// and sheet keep the values from an earlier key.
				String[] tmp = key.split("__");
				int row = 0;
				int col = 0;
				if (tmp.length == 5) {
					projectName = HexDesUtil.inFolder(filePath + tmp[1], filePath, parentPath);
					sheetname = tmp[2];
					col = toColumnNumber(tmp[3]);
					row = parseNumber(tmp[4]).intValue();
				} else if (tmp.length == 4) {
					projectName = filePath + defaultProjectName;
					sheetname = tmp[1];
					col = toColumnNumber(tmp[2]);
					row = parseNumber(tmp[3]).intValue();
				} else if (tmp.length == 3) {
					projectName = filePath + defaultProjectName;
					sheetname = defaultSheetname;
					col = toColumnNumber(tmp[1]);
					row = parseNumber(tmp[2]).intValue();
				}

				// IROW spreads comma-separated values to the right, ICOL spreads them downward,
				// and ITABLE splits lines into rows. For example, ITABLE__C__2 with "a,b\nc,d"
				// fills (2,3)=a, (2,4)=b, (3,3)=c and (3,4)=d.
				if (!key.startsWith("I_")) {
					String[] rows = new String[1];
					rows[0] = data;
					int orgRow = row;
					int orgCol = col;
					if (key.startsWith("ITABLE")) {
						rows = data.split("\n");
					}
					int len = rows.length;
					for (int j = 0; j < len; j++) {
						String[] cols = rows[j].split(",");
						boolean right = key.startsWith("IROW")
								|| key.startsWith("ITABLE");
						int max = cols.length;
						for (int i = 0; i < max; i++) {
							String val = cols[i];
							// rejoin a quoted value that was split at its commas
							if ((val.startsWith("\"") || val.startsWith(" \"")) && !val.trim().substring(1).endsWith("\"")) {
								// Pieces are appended with their commas restored, and i advances
								// past each one, so "\"1" and "5\"" become one cell "\"1,5\"". The
								// quotes are kept and the position moves only once.
								for (int k = i + 1; k < max; k++) {
									val += "," + cols[k];
									i = i + 1;
									if (val.endsWith("\"")
											|| val.endsWith("\" ")) {
										break;
									}
								}
							}
							val = val.trim();
							// Row comes before column in the queued key. This order must match the
							// order used for output keys and by the worker.
							getWorker().takePendingTasks(false).put(
									projectName + "__" + sheetname + "__" + row
											+ "__" + col, val);
							if (right) {
								col = col + 1;
							} else {
								row = row + 1;
							}
						}
						// Each table line starts one row below the previous line's start, back at
						// the original column.
						row = orgRow + j + 1;
						col = orgCol;
					}
				} else {
					getWorker().takePendingTasks(false).put(
							projectName + "__" + sheetname + "__" + row + "__"
									+ col, data);
				}

			}

			// Interrupting the worker wakes it so it picks up the new tasks.
			if (hasLoadRequest)
				getWorker().interrupt();

			PrintWriter out = response.getWriter();

			HashMap outMap = new HashMap();
			Enumeration outParms = request.getParameterNames();
			HashMap outputTables = new HashMap();
			while (outParms.hasMoreElements()) {
				String key = (String) outParms.nextElement();
				String data = request.getParameter(key);
				
				if ("[object Object]".equals(data)) {
					data = "";
				}
				// Output cells use the same key parsing as inputs. The parameter's value is stored
				// with the address and sent to the worker.
				if (key.startsWith("O_")) {

					String[] tmp = key.split("__");
					int row = 0;
					int col = 0;
					if (tmp.length == 5) {
						projectName = HexDesUtil.inFolder(filePath + tmp[1], filePath, parentPath);
						sheetname = tmp[2];
						col = toColumnNumber(tmp[3]);
						row = parseNumber(tmp[4]).intValue();
					} else if (tmp.length == 4) {
						projectName = filePath + defaultProjectName;
						sheetname = tmp[1];
						col = toColumnNumber(tmp[2]);
						row = parseNumber(tmp[3]).intValue();
					} else if (tmp.length == 3) {
						projectName = filePath + defaultProjectName;
						sheetname = defaultSheetname;
						col = toColumnNumber(tmp[1]);
						row = parseNumber(tmp[2]).intValue();
					}

					outMap.put(projectName + "__" + sheetname + "__" + row + "__"
							+ col, data);
				} else if (key.startsWith("OTABLE__")) {
					key = filePath + defaultProjectName + "__" + defaultSheetname
							+ "__" + key.substring("OTABLE__".length());
					outputTables.put(key, data);

				}

			}
			String result = null;
			// the key under which this request's loads and answer are queued
			String requestKey = UUID.randomUUID().toString();

			// The request waits only when it has asked for output.
			if (outMap.size() != 0 || outputTables.size() != 0) {

				if (outMap.size() != 0) {
					getWorker().takePendingLoads(false).put(requestKey, outMap);
				}
				if (outputTables.size() != 0) {
					getWorker().takePendingTables(false).put(requestKey, outputTables);
				}

				getWorker().interrupt();

				
					int counter = 0;
					// The loop polls every 50 ms for at most 102 sleeps, about 5.1 seconds. When
					// the time runs out or the thread is interrupted, result stays null and
					// nothing is written.
					do {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							break;
						}
					} while ((result = (String) getWorker().getResponses().remove(requestKey)) == null && counter++ <= 100);
					// This request's load entry is removed whether or not an answer came, so a
					// timed-out load is not processed later.
					getWorker().takePendingLoads(false).remove(requestKey);
			}
			
			if(result != null) {
				if(debugInout) System.out.println(result);
				out.write(result);
			}
			
			String closeFile = request.getParameter("CLOSE__FILE");
			if(closeFile != null) {
				
				if ("[object Object]".equals(closeFile)) {
					closeFile = "";
				}
				if(debugAll) System.out.println("CLOSE__FILE = "+closeFile);
				// Close and both save commands are all keyed by the default project path. The
				// command text carries the argument and the verb, such as "x,CLOSE",
				// "SAVELATER,path" or "SAVE,path".
				getWorker().takePendingCommands(false).put(filePath + defaultProjectName, closeFile.trim()+",CLOSE");
				getWorker().interrupt();
			}
			
			String saveOnClose = request.getParameter("SAVE__ONCLOSE");
			if(saveOnClose != null) {
				
				if ("[object Object]".equals(saveOnClose)) {
					saveOnClose  = "";
				}
				
				if(debugAll) System.out.println("SAVE__ONCLOSE = "+saveOnClose);
				// The call's result is not used here; the unchanged trimmed name is what gets
				// queued.
				if (saveOnClose.trim().length() != 0) HexDesUtil.inFolder(saveOnClose.trim(), filePath, parentPath);
				getWorker().takePendingCommands(false).put(filePath + defaultProjectName, "SAVELATER,"+saveOnClose.trim());
				getWorker().interrupt();
			}
			
			String saveAs = request.getParameter("SAVE__FILE");
			if(saveAs != null) {
				
				if ("[object Object]".equals(saveAs)) {
					saveAs = "";
				}
				
				if(debugAll) System.out.println("SAVE__FILE = "+saveAs);
				if (saveAs.trim().length() != 0) HexDesUtil.inFolder(saveAs.trim(), filePath, parentPath);
				getWorker().takePendingCommands(false).put(filePath + defaultProjectName, "SAVE,"+saveAs.trim());
				getWorker().interrupt();
			}
			
			
		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new ServletException(ex.getMessage());
		} 
	}

	/**
	 * Synchronized so that two concurrent first requests cannot start two monitors. The monitor
	 * receives this servlet instance.
	 */
	private synchronized MsProjectMonitor getWorker() {
		if (worker == null) {
			worker = new MsProjectMonitor(this);
			worker.start();
		}
		return worker;
	}


	/**
	 * Initialization of the servlet. <br>
	 */
	public final void init() {
	}

	public static String getParentPath() {
		return parentPath;
	}

	/**
	 * Commas are stripped first, so "1,234" gives 1234. A decimal such as "3.7" fails the integer
	 * parse and is truncated to 3 through Float. Null or unparseable text gives 0.
	 */
	public static Integer parseNumber(String number) {
		if (number == null)
			return new Integer(0);

		try {
			number = number.replaceAll(",", "");
			return Integer.valueOf(number);
		} catch (Exception ec) {
			try {
				return new Integer((int) Float.valueOf(number).floatValue());
			} catch (Exception ex) {
				return new Integer(0);
			}
		}

	}

	/**
	 * A numeric string is returned as-is. Otherwise one to three letters are read in base 26: "A"
	 * gives 1, "AB" gives 1*26+2=28, and "ABC" gives 676+52+3=731. Any non-letter, more than three
	 * letters, or empty input gives 0.
	 */
	public static int toColumnNumber(String colChar) {

		if (colChar == null)
			colChar = "";

		colChar = colChar.trim();
		if (colChar.length() == 0)
			return 0;

		int number = parseNumber(colChar).intValue();
		if (number != 0)
			return number;
		colChar = colChar.toUpperCase();
		char A = 'A';
		char one = colChar.charAt(0);
		if (one < A || one > 'Z') {
			return 0;
		}

		if (colChar.length() == 1)
			return one - A + 1;

		char two = colChar.charAt(1);

		if (two < A || two > 'Z') {
			return 0;
		}

		if (colChar.length() == 2)
			return (one - A + 1) * 26 + two - A + 1;

		char three = colChar.charAt(2);

		if (three < A || three > 'Z') {
			return 0;
		}

		if (colChar.length() == 3)
			return (one - A + 1) * 26 * 26 + (two - A + 1) * 26 + three - A
					+ 1;

		return 0;
	}

	/**
	 * Reads the instance flag, which doPost sets to true on every request.
	 */
	static boolean isDebugAll(MSProjectServlet servlet) {
		return servlet.debugAll;
	}

	static HashMap getSaveOnCloseMap() {
		return saveOnCloseMap;
	}

	/**
	 * Always returns null; no release manager is kept.
	 */
	static ReleaseManager getReleaseManager() {
		return null;
	}

	/**
	 * @return Returns the appDispatch.
	 */
	static IDispatch getAppDispatch() {
		return appDispatch;
	}

	/**
	 * @param appDispatch
	 *            The appDispatch to set.
	 */
	static void setAppDispatch(IDispatch appDispatch) {
		MSProjectServlet.appDispatch = appDispatch;
	}

	/**
	 * @return Returns the projectsDispatch.
	 */
	static IDispatch getProjectsDispatch() {
		return projectsDispatch;
	}

	/**
	 * @param projectsDispatch
	 *            The projectsDispatch to set.
	 */
	static void setProjectsDispatch(IDispatch projectsDispatch) {
		MSProjectServlet.projectsDispatch = projectsDispatch;
	}

	static HashMap getProjectMap() {
		return projectMap;
	}

	static HashMap getLastAccessMap() {
		return lastAccessMap;
	}

	static void setProjectMap(HashMap projectMap) {
		MSProjectServlet.projectMap = projectMap;
	}

	static void setLastAccessMap(HashMap lastAccessMap) {
		MSProjectServlet.lastAccessMap = lastAccessMap;
	}
}
