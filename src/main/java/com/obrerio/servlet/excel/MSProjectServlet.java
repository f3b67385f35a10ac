package com.obrerio.servlet.excel;

import com.obrerio.service.DWSDataServer;
import com.obrerio.util.HexDesUtil;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ne.so_net.ga2.no_ji.jcom.IDispatch;
import jp.ne.so_net.ga2.no_ji.jcom.ReleaseManager;

public final class MSProjectServlet extends HttpServlet {
	private static MsProjectMonitor worker = null;
	private static IDispatch appDispatch;
	private static IDispatch docDispatch;
	private static HashMap rowCache = new HashMap();
	private static HashMap tableCache = new HashMap();
	private static HashMap responseMap = new HashMap();
	private boolean debugAll = true;
	private boolean debugInout = false;
	public static int retryLimit = 5;
	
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
		
		if(!DWSDataServer.checkLicense(request, "MSProjectAccess")){
			return;
		}

		String remoteAddr = request.getRemoteAddr();
		String filePath = request.getParameter("MSPROJECT_PATH");
		if(!remoteAddr.equals("127.0.0.1") && (request.getRemoteUser() == null || request.getRemoteUser().length() == 0)) {
			// an address without dots (IPv6) has no network prefix
			String logicalNetwork = remoteAddr.lastIndexOf(".") == -1 ? remoteAddr : remoteAddr.substring(0, remoteAddr.lastIndexOf(".") + 1);
			
			if(DWSDataServer.loadTrustedHosts().containsKey(remoteAddr) || DWSDataServer.loadTrustedHosts().containsKey(logicalNetwork)) {
				// do nothing
			} else if (DWSDataServer.loadTrustedHosts().containsKey("")) {
				filePath = "";
			} else {
				System.out.println("********* Invalid access from host "+request.getRemoteHost()+" *********");
				throw new ServletException("User not logged in");
			}
			
			if(debugAll) System.out.println("********* MSProject Request from host "+request.getRemoteHost()+" *********");
		}
		

		String excelName = null;
		String sheetname = null;

		try {

			if (filePath == null) {
				filePath = "";
			}
			filePath = filePath.trim();
			if (filePath.length() > 0
					&& !(filePath.endsWith("/") || filePath.endsWith("\\"))) {
				filePath += "/";
			}

			String defaultExcelName = request
					.getParameter("MSPROJECT_FILENAME");
			String defaultSheetname = request.getParameter("EXCEL_SHEETNAME");
			HexDesUtil.inFolder(filePath + defaultExcelName, filePath, parentPath);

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

				if ("[object Object]".equals(data)) {
					data = "";
				}
				if (data.startsWith("\n"))
					data = data.substring(1);

				if (!(key.startsWith("I_") 
						|| key.startsWith("IROW_")
						|| key.startsWith("ICOL_") 
						|| key.startsWith("ITABLE_"))) {
					continue;
				}

				hasLoadRequest = true;

				String[] tmp = key.split("__");
				int row = 0;
				int col = 0;
				if (tmp.length == 5) {
					excelName = HexDesUtil.inFolder(filePath + tmp[1], filePath, parentPath);
					sheetname = tmp[2];
					col = toColumnNumber(tmp[3]);
					row = parseNumber(tmp[4]).intValue();
				} else if (tmp.length == 4) {
					excelName = filePath + defaultExcelName;
					sheetname = tmp[1];
					col = toColumnNumber(tmp[2]);
					row = parseNumber(tmp[3]).intValue();
				} else if (tmp.length == 3) {
					excelName = filePath + defaultExcelName;
					sheetname = defaultSheetname;
					col = toColumnNumber(tmp[1]);
					row = parseNumber(tmp[2]).intValue();
				}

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
							getWorker().takePendingTasks(false).put(
									excelName + "__" + sheetname + "__" + row
											+ "__" + col, val);
							if (right) {
								col = col + 1;
							} else {
								row = row + 1;
							}
						}
						row = orgRow + j + 1;
						col = orgCol;
					}
				} else {
					getWorker().takePendingTasks(false).put(
							excelName + "__" + sheetname + "__" + row + "__"
									+ col, data);
				}

			}

			if (hasLoadRequest)
				getWorker().interrupt();

			PrintWriter out = response.getWriter();

			HashMap outMap = new HashMap();
			Enumeration outParms = request.getParameterNames();
			HashMap newTableCache = new HashMap();
			while (outParms.hasMoreElements()) {
				String key = (String) outParms.nextElement();
				String data = request.getParameter(key);
				
				if ("[object Object]".equals(data)) {
					data = "";
				}
				if (key.startsWith("O_")) {

					String[] tmp = key.split("__");
					int row = 0;
					int col = 0;
					if (tmp.length == 5) {
						excelName = HexDesUtil.inFolder(filePath + tmp[1], filePath, parentPath);
						sheetname = tmp[2];
						col = toColumnNumber(tmp[3]);
						row = parseNumber(tmp[4]).intValue();
					} else if (tmp.length == 4) {
						excelName = filePath + defaultExcelName;
						sheetname = tmp[1];
						col = toColumnNumber(tmp[2]);
						row = parseNumber(tmp[3]).intValue();
					} else if (tmp.length == 3) {
						excelName = filePath + defaultExcelName;
						sheetname = defaultSheetname;
						col = toColumnNumber(tmp[1]);
						row = parseNumber(tmp[2]).intValue();
					}

					outMap.put(excelName + "__" + sheetname + "__" + row + "__"
							+ col, data);
				} else if (key.startsWith("OTABLE__")) {
					key = filePath + defaultExcelName + "__" + defaultSheetname
							+ "__" + key.substring("OTABLE__".length());
					newTableCache.put(key, data);

				}

			}
			String result = null;
			// the key under which this request's loads and answer are queued
			String requestKey = UUID.randomUUID().toString();

			if (outMap.size() != 0 || newTableCache.size() != 0) {

				if (outMap.size() != 0) {
					Map pendingLoads = getWorker().takePendingLoads(false);
					pendingLoads.put(requestKey, outMap);
				}
				if (newTableCache.size() != 0) {
					Map pendingTable = getWorker().takePendingTables(false);
					pendingTable.put(requestKey, newTableCache);
				}

				getWorker().interrupt();

				
					int counter = 0;
					do {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							break;
						}
					} while ((result = (String) getWorker().getResponses().remove(requestKey)) == null && counter++ <= 100);
					getWorker().takePendingLoads(false).remove(requestKey);
			}
			
			if(result != null) {
				if(debugInout) System.out.println(result);
				out.write(result);
			}
			
			String excelToClose = request.getParameter("CLOSE__FILE");
			if(excelToClose != null) {
				
				if ("[object Object]".equals(excelToClose)) {
					excelToClose = "";
				}
				if(debugAll) System.out.println("CLOSE__FILE = "+excelToClose);
				Map pendingCloses = getWorker().takePendingCommands(false);
				pendingCloses.put(filePath + defaultExcelName, excelToClose.trim()+",CLOSE");
				getWorker().interrupt();
			}
			
			String excelToSaveOnClose = request.getParameter("SAVE__ONCLOSE");
			if(excelToSaveOnClose != null) {
				
				if ("[object Object]".equals(excelToSaveOnClose)) {
					excelToSaveOnClose  = "";
				}
				
				if(debugAll) System.out.println("SAVE__ONCLOSE = "+excelToSaveOnClose);
				if (excelToSaveOnClose.trim().length() != 0) HexDesUtil.inFolder(excelToSaveOnClose.trim(), filePath, parentPath);
				Map pendingSaves = getWorker().takePendingCommands(false);
				pendingSaves.put(filePath + defaultExcelName, "SAVELATER,"+excelToSaveOnClose.trim());
				getWorker().interrupt();
			}
			
			String excelToSave = request.getParameter("SAVE__FILE");
			if(excelToSave != null) {
				
				if ("[object Object]".equals(excelToSave)) {
					excelToSave = "";
				}
				
				if(debugAll) System.out.println("SAVE__FILE = "+excelToSave);
				if (excelToSave.trim().length() != 0) HexDesUtil.inFolder(excelToSave.trim(), filePath, parentPath);
				Map pendingSaves = getWorker().takePendingCommands(false);
				pendingSaves.put(filePath + defaultExcelName, "SAVE,"+excelToSave.trim());
				getWorker().interrupt();
			}
			
			
		} catch (Throwable ecx) {
			ecx.printStackTrace();
			throw new ServletException(ecx.getMessage());
		} 
	}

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

	static boolean isDebugAll(MSProjectServlet servlet) {
		return servlet.debugAll;
	}

	static HashMap getResponseMap() {
		return responseMap;
	}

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
	 * @return Returns the docDispatch.
	 */
	static IDispatch getDocDispatch() {
		return docDispatch;
	}

	/**
	 * @param excelDispatch
	 *            The docDispatch to set.
	 */
	static void setDocDispatch(IDispatch excelDispatch) {
		MSProjectServlet.docDispatch = excelDispatch;
	}

	static HashMap getRowCache() {
		return rowCache;
	}

	static HashMap getTableCache() {
		return tableCache;
	}

	static void setRowCache(HashMap rowCache) {
		MSProjectServlet.rowCache = rowCache;
	}

	static void setTableCache(HashMap tableCache) {
		MSProjectServlet.tableCache = tableCache;
	}
}
