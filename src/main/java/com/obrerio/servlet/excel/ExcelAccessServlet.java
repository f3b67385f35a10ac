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

import jp.ne.so_net.ga2.no_ji.jcom.ReleaseManager;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelApplication;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelWorkbooks;

/**
 * <PRE>
 * 
 * Description: This is a servlet that runs as an Excel access service. Input
 * parameters (I_, IROW_, ICOL_, ITABLE_) queue cell writes, output parameters
 * (O_, OTABLE__) queue reads whose result is written to the response, and
 * CLOSE__FILE, SAVE__ONCLOSE and SAVE__FILE queue workbook commands. The work
 * is done by a background worker thread.
 * 
 * </PRE>
 */

public final class ExcelAccessServlet extends HttpServlet {

	/* *****************************************************************
	 * Properties
	 *******************************************************************/

	public static ExcelBatchWriter worker = null;

	private static ExcelApplication excelApplication = null;
	private static ExcelWorkbooks excelWorkbooks = null;
	/**
	 * These maps are shared by all requests and the worker through the package-private accessors
	 * below.
	 */
	private static HashMap workbookMap = new HashMap();
	private static HashMap lastAccessMap = new HashMap();
	private static HashMap saveOnCloseMap = new HashMap();
	private boolean debugAll = false;
	private boolean debugInOut = false;
	public static int timeout = 5;
	private static int defaultTimeout = 5;
	public static boolean enabled = true;
	private static String basePath = "../";

	/*------------------------------------------------------------------
	 *  Public Methods
	 *------------------------------------------------------------------*/

	// Initialization
	public final void init() {
	}

	// Clean up resources
	public final void destroy() {

		super.destroy(); // Just puts "destroy" string in log

		System.out.println("ExcelAccess: Destroy called");

		// stop the worker; the next request starts a new one
		if (worker != null) {
			// The flag and the interrupt together stop the worker even while it sleeps. Clearing
			// the field makes getWorker start a new thread on the next request.
			worker.setStopped(true);
			worker.interrupt();
			worker = null;
		}
	}

	// Handle GET requests
	public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		doPost(request, response);
	}

	// Handle POST requests

	public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		PrintWriter out = null;

		// check for valid license

		if (!DWSDataServer.checkLicense(request, "ExcelAccess")) {
			// Without a license the request ends with no body and no error.
			return;
		}

		// verify the remote host is local or signed in user or if number from
		// trusted hosts
		//
		String remoteIp = request.getRemoteAddr();
		String excelPath = request.getParameter("EXCEL_PATH");
		// The loopback address, the server's own address and a signed-in user all skip the
		// trusted-host check.
		if (!remoteIp.equals("127.0.0.1") && !remoteIp.equals(DWSDataServer.ipAddress)
				&& (request.getRemoteUser() == null || request.getRemoteUser().length() == 0)) {
			// an address without dots (IPv6) has no network prefix
			String networkPrefix = remoteIp.lastIndexOf(".") == -1 ? remoteIp : remoteIp.substring(0, remoteIp.lastIndexOf(".") + 1);
			if (!(DWSDataServer.loadTrustedHosts().containsKey(remoteIp) || DWSDataServer.loadTrustedHosts().containsKey(networkPrefix))
					|| !DWSDataServer.isLicensed()) {
				// When the trusted-host map has an entry with an empty key, any licensed host is
				// admitted, but its EXCEL_PATH is discarded.
				if (!DWSDataServer.loadTrustedHosts().containsKey("") || !DWSDataServer.isLicensed()) {
					System.out.println("********* Invalid access from host " + request.getRemoteHost() + " *********");
					throw new ServletException("User not logged in");
				} else {
					excelPath = "";
				}
			}
			if (debugAll) {
				System.out.println("********* Excel Request from host " + request.getRemoteHost() + " *********");
			}
		}

		// Handle get or post the same way

		// Use "request" to read incoming HTML headers (e.g., cookies)
		// Use "response" to specify outgoing HTTP headers (e.g., cookies)
		// and the output stream to create outgoing HTML document
		String accessFilePath = null;
		String accessSheet = null;
		try {
			// ensure excel path ends with "/"
			excelPath = excelPath == null ? "" : excelPath;
			excelPath = excelPath.trim();
			if (excelPath.length() > 0 && !excelPath.endsWith("/") && !excelPath.endsWith("\\")) {
				excelPath = excelPath + "/";
			}
			String excelFileName = request.getParameter("EXCEL_FILENAME");
			String excelSheetName = request.getParameter("EXCEL_SHEETNAME");
			HexDesUtil.inFolder(excelPath + excelFileName, excelPath, basePath);
			this.debugAll = "true".equals(request.getParameter("DEBUG_ALL"));
			this.debugInOut = "true".equals(request.getParameter("DEBUG_INOUT"));
			if (this.debugAll) {
				System.out.println("Excel Request from  host " + request.getRemoteAddr());
			}
			Enumeration names = request.getParameterNames();
			boolean dirty = false;
			while (names.hasMoreElements()) {
				String n = (String) names.nextElement();
				String v = request.getParameter(n).trim();
				if (debugInOut) {
					System.out.println("parmeter=" + n + " value=" + v);
				}
				if ("[object Object]".equals(v)) {
					// invalid value, write empty
					v = "";
				}
				// Only one leading newline is removed.
				if (v.startsWith("\n")) {
					v = v.substring(1);
				}
				if (n.startsWith("I_") || n.startsWith("IROW_") || n.startsWith("ICOL_") || n.startsWith("ITABLE_")) {
					// The name parts are separated by "__". For example I__Sheet1__C__5 has 4
					// parts: sheet Sheet1, column 3, row 5. I__C__5 has 3 parts and takes the file
					// and sheet from EXCEL_FILENAME and EXCEL_SHEETNAME.
					String[] nf = n.split("__");
					int accessRow = 0;
					int accessColumn = 0;
					if (nf.length == 5) {
						// file and sheet are provided in the parameter name
						accessFilePath = HexDesUtil.inFolder(excelPath + nf[1], excelPath, basePath);
						accessSheet = nf[2];
						accessColumn = ExcelAccessServlet.parseColumn(nf[3]);
						accessRow = ExcelAccessServlet.parseInteger(nf[4]).intValue();
					} else if (nf.length == 4) {
						// sheet from the parameter name, file from EXCEL_FILENAME
						accessFilePath = excelPath + excelFileName;
						accessSheet = nf[1];
						accessColumn = ExcelAccessServlet.parseColumn(nf[2]);
						accessRow = ExcelAccessServlet.parseInteger(nf[3]).intValue();
					} else if (nf.length == 3) {
						// file and sheet from EXCEL_FILENAME and EXCEL_SHEETNAME
						accessFilePath = excelPath + excelFileName;
						accessSheet = excelSheetName;
						accessColumn = ExcelAccessServlet.parseColumn(nf[1]);
						accessRow = ExcelAccessServlet.parseInteger(nf[2]).intValue();
					}
					// IROW writes its comma-separated values across columns, ICOL writes them down
					// rows, and ITABLE treats each line as a row. For example ITABLE__B__2 =
					// "1,2\n3,4" writes (2,2)=1, (2,3)=2, (3,2)=3 and (3,3)=4.
					if (!n.startsWith("I_")) {
						// row, column or table: split into cells
						String[] rs = new String[1];
						rs[0] = v;
						int r = accessRow;
						int c = accessColumn;
						if (n.startsWith("ITABLE")) {
							rs = v.split("\n");
						}
						for (int i = 0; i < rs.length; i++) {
							String[] cs = rs[i].split(",");
							// The direction is fixed per parameter. Only ICOL moves down rows.
							boolean across = n.startsWith("IROW") || n.startsWith("ITABLE");
							for (int j = 0; j < cs.length; j++) {
								String cellValue = cs[j];
								// rejoin a quoted value that was split at its commas
								if ((cellValue.startsWith("\"") || cellValue.startsWith(" \"")) && !cellValue.trim().substring(1).endsWith("\"")) {
									for (int k = j + 1; k < cs.length; k++) {
										cellValue = cellValue + "," + cs[k];
										j++;
										if (cellValue.endsWith("\"") || cellValue.endsWith("\" ")) {
											break;
										}
									}
								}
								cellValue = cellValue.trim();
								getWorker().takeCellWrites(false).put(
										accessFilePath + "__" + accessSheet + "__" + r + "__" + c, cellValue);
								if (across) {
									c++;
								} else {
									r++;
								}
							}
							// Each table line starts one row lower, back at the original column.
							r = accessRow + i + 1;
							c = accessColumn;
						}
					} else {
						// single cell
						getWorker().takeCellWrites(false).put(
								accessFilePath + "__" + accessSheet + "__" + accessRow + "__" + accessColumn, v);
					}
					dirty = true;
				}
			}

			// interrupt to start processing rapidly
			if (dirty) {
				getWorker().interrupt();
			}

			// get responses
			out = response.getWriter();
			String respText = null;
			HashMap outputs = new HashMap();
			names = request.getParameterNames();
			HashMap outputTables = new HashMap();
			while (names.hasMoreElements()) {
				String n = (String) names.nextElement();
				String v = request.getParameter(n);
				if ("[object Object]".equals(v)) {
					// invalid value, use empty
					v = "";
				}
				if (n.startsWith("O_")) {
					String[] nf = n.split("__");
					int accessRow = 0;
					int accessColumn = 0;
					if (nf.length == 5) {
						// file and sheet are provided in the parameter name
						accessFilePath = HexDesUtil.inFolder(excelPath + nf[1], excelPath, basePath);
						accessSheet = nf[2];
						accessColumn = ExcelAccessServlet.parseColumn(nf[3]);
						accessRow = ExcelAccessServlet.parseInteger(nf[4]).intValue();
					} else if (nf.length == 4) {
						// sheet from the parameter name, file from EXCEL_FILENAME
						accessFilePath = excelPath + excelFileName;
						accessSheet = nf[1];
						accessColumn = ExcelAccessServlet.parseColumn(nf[2]);
						accessRow = ExcelAccessServlet.parseInteger(nf[3]).intValue();
					} else if (nf.length == 3) {
						// file and sheet from EXCEL_FILENAME and EXCEL_SHEETNAME
						accessFilePath = excelPath + excelFileName;
						accessSheet = excelSheetName;
						accessColumn = ExcelAccessServlet.parseColumn(nf[1]);
						accessRow = ExcelAccessServlet.parseInteger(nf[2]).intValue();
					}
					// The key has the same file__sheet__row__column form as the cell writes.
					outputs.put(accessFilePath + "__" + accessSheet + "__" + accessRow + "__" + accessColumn, v);
				} else if (n.startsWith("OTABLE__")) {
					outputTables.put(excelPath + excelFileName + "__" + excelSheetName + "__"
							+ n.substring("OTABLE__".length()), v);
				}
			}
			// the key under which this request's reads and answer are queued
			String requestKey = UUID.randomUUID().toString();
			if (outputs.size() != 0 || outputTables.size() != 0) {
				if (outputs.size() != 0) {
					getWorker().takeRangeReads(false).put(requestKey, outputs);
				}
				if (outputTables.size() != 0) {
					getWorker().takeXmlTables(false).put(requestKey, outputTables);
				}
				getWorker().interrupt();
				// The loop sleeps 50 ms before each check and gives up after the 102nd, about 5.1
				// seconds. An interrupt also ends it. Either way the response body stays empty if
				// no answer came.
				int attempts = 0;
				// poll for the worker's answer
				while (true) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						break;
					}
					respText = (String) getWorker().getResponses().remove(requestKey);
					if ((respText != null) || (attempts++ > 100))
						break;
				}
				// The range reads are withdrawn so that an unanswered request does not stay
				// queued.
				getWorker().takeRangeReads(false).remove(requestKey);
			}
			// Write the response
			if (respText != null) {
				if (debugInOut) {
					System.out.println(respText);
				}
				out.write(respText);
			}
			// Commands are queued only after the reads above have been answered or have timed out,
			// so a close or save never runs ahead of this request's reads.
			String closeFile = request.getParameter("CLOSE__FILE");
			if (closeFile != null) {
				if ("[object Object]".equals(closeFile)) {
					closeFile = "";
				}
				if (this.debugAll) {
					System.out.println("CLOSE__FILE = " + closeFile);
				}
				// The queued value has the form "name,CLOSE", keyed by the workbook path.
				getWorker().takeCommands(false).put(excelPath + excelFileName, closeFile.trim() + ",CLOSE");
				getWorker().interrupt();
			}
			String saveOnClose = request.getParameter("SAVE__ONCLOSE");
			if (saveOnClose != null) {
				if ("[object Object]".equals(saveOnClose)) {
					saveOnClose = "";
				}
				if (this.debugAll) {
					System.out.println("SAVE__ONCLOSE = " + saveOnClose);
				}
				// The target is checked against the folder only when a name is given.
				if (saveOnClose.trim().length() != 0) HexDesUtil.inFolder(saveOnClose.trim(), excelPath, basePath);
				getWorker().takeCommands(false).put(excelPath + excelFileName, "SAVELATER," + saveOnClose.trim());
				getWorker().interrupt();
			}
			String saveAs = request.getParameter("SAVE__FILE");
			if (saveAs != null) {
				if ("[object Object]".equals(saveAs)) {
					saveAs = "";
				}
				if (this.debugAll) {
					System.out.println("SAVE__FILE = " + saveAs);
				}
				if (saveAs.trim().length() != 0) HexDesUtil.inFolder(saveAs.trim(), excelPath, basePath);
				getWorker().takeCommands(false).put(excelPath + excelFileName, "SAVE," + saveAs.trim());
				getWorker().interrupt();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new ServletException(ex.getMessage());
		}

	}

	/* *****************************************************************
	 * Private Instance Methods
	 *******************************************************************/

	private synchronized ExcelBatchWriter getWorker() {
		// The worker is static and created on first use. Because this method is synchronized on
		// the instance, it relies on a single servlet instance to keep two workers from starting.
		if (ExcelAccessServlet.worker == null) {
			ExcelAccessServlet.worker = new ExcelBatchWriter(this);
			ExcelAccessServlet.worker.start();
		}
		return ExcelAccessServlet.worker;
	}

	/* *****************************************************************
	 * Static Methods
	 *******************************************************************/

	/**
	 * @return the basePath
	 */
	public static String getBasePath() {
		return basePath;
	}

	/**
	 * @param basePath
	 *            the basePath to set
	 */
	public static void setBasePath(String basePath) {
		ExcelAccessServlet.basePath = basePath;
	}

	// falls back to the default timeout when the value is 0 or unparsable
	public static void setTimeout(String timeout) {
		ExcelAccessServlet.timeout = parseInteger(timeout).intValue();
		if (ExcelAccessServlet.timeout == 0) {
			ExcelAccessServlet.timeout = defaultTimeout;
		}
	}

	/**
	 * Parses an integer, ignoring commas and truncating decimals.
	 * 
	 * @param value
	 * @return Integer, 0 if the value is null or unparsable
	 */
	public static Integer parseInteger(String value) {
		if (value == null) {
			return new Integer(0);
		}
		try {
			// Commas are removed first, so "1,234" gives 1234.
			value = value.replaceAll(",", "");
			return Integer.valueOf(value);
		} catch (Exception ex) {
		}
		try {
			// Decimals are truncated, so "12.7" gives 12 and "3.9e1" gives 39.
			return new Integer(Float.valueOf(value).intValue());
		} catch (Exception ex) {
		}
		return new Integer(0);
	}

	/**
	 * Parses a column given as a number or as letters (A to ZZZ).
	 * 
	 * @param value
	 * @return int, 0 if the value is not a valid column
	 */
	public static int parseColumn(String value) {
		if (value == null) {
			value = "";
		}
		value = value.trim();
		int ret = 0;
		if (value.length() == 0) {
			return 0;
		}
		// A numeric column such as "3" is used as it is. "0" is not numeric here; it goes on to
		// the letter check and returns 0.
		ret = parseInteger(value).intValue();
		if (ret != 0) {
			return ret;
		}
		// Letters count in base 26 starting at A=1. For example "AA" = 26+1 = 27, "ZZ" = 702 and
		// "AAA" = 676+26+1 = 703.
		value = value.toUpperCase();
		char c;
		if ((c = value.charAt(0)) >= 'A' && c <= 'Z') {
			if (value.length() == 1) {
				return 1 + (c - 'A');
			}
		} else {
			// A non-letter anywhere in the first three places, as in "A1", gives 0.
			return 0;
		}
		if ((c = value.charAt(1)) >= 'A' && c <= 'Z') {
			if (value.length() == 2) {
				return 26 * (1 + (value.charAt(0) - 'A')) + (1 + (c - 'A'));
			}
		} else {
			return 0;
		}
		if ((c = value.charAt(2)) >= 'A' && c <= 'Z') {
			if (value.length() == 3) {
				return 26 * 26 * (1 + (value.charAt(0) - 'A')) + 26 * (1 + (value.charAt(1) - 'A'))
						+ (1 + (c - 'A'));
			}
		} else {
			return 0;
		}
		// Four or more letters fall through to here and return 0.
		return ret;
	}

	/**
	 * @return the debugAll
	 */
	static boolean isDebugAll(ExcelAccessServlet excelAccessServlet) {
		return excelAccessServlet.debugAll;
	}

	/**
	 * @return the saveOnCloseMap
	 */
	static HashMap getSaveOnCloseMap() {
		return saveOnCloseMap;
	}

	/**
	 * @return always null
	 */
	static ReleaseManager getReleaseManager() {
		return null;
	}

	/**
	 * @return the excelApplication
	 */
	static ExcelApplication getExcelApplication() {
		return ExcelAccessServlet.excelApplication;
	}

	/**
	 * @param excelApplication
	 *            the excelApplication to set
	 */
	static void setExcelApplication(ExcelApplication excelApplication) {
		ExcelAccessServlet.excelApplication = excelApplication;
	}

	/**
	 * @return the excelWorkbooks
	 */
	static ExcelWorkbooks getExcelWorkbooks() {
		return ExcelAccessServlet.excelWorkbooks;
	}

	/**
	 * @param excelWorkbooks
	 *            the excelWorkbooks to set
	 */
	static void setExcelWorkbooks(ExcelWorkbooks excelWorkbooks) {
		ExcelAccessServlet.excelWorkbooks = excelWorkbooks;
	}

	/**
	 * @return the workbookMap
	 */
	static HashMap getWorkbookMap() {
		return ExcelAccessServlet.workbookMap;
	}

	/**
	 * @return the lastAccessMap
	 */
	static HashMap getLastAccessMap() {
		return ExcelAccessServlet.lastAccessMap;
	}

	/**
	 * @param workbookMap
	 *            the workbookMap to set
	 */
	static void setWorkbookMap(HashMap workbookMap) {
		ExcelAccessServlet.workbookMap = workbookMap;
	}

	/**
	 * @param lastAccessMap
	 *            the lastAccessMap to set
	 */
	static void setLastAccessMap(HashMap lastAccessMap) {
		ExcelAccessServlet.lastAccessMap = lastAccessMap;
	}

}
