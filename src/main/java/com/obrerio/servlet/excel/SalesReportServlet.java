package com.obrerio.servlet.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ne.so_net.ga2.no_ji.jcom.JComException;
import jp.ne.so_net.ga2.no_ji.jcom.ReleaseManager;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelApplication;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelRange;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelWorkbook;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelWorkbooks;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelWorksheet;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelWorksheets;

/**
 * Fills a spread sheet with data from the request and returns
 * the resulting cell values.
 *                                                          */
public final class SalesReportServlet extends HttpServlet {
    private HashMap cellPositions = new HashMap();
    private Properties config;

    // This method maps spreadsheet cells to srting ids for
    // use with internal data structures.
    public SalesReportServlet() {
        // Each entry is { row, column }, in the order rng.Item(row, col) takes them, 1-based as in
        // Excel; for example { 5, 18 } is row 5, column R.
        cellPositions.put("REV_ACCT", new int[] { 5, 18 });
        cellPositions.put("CLOSURE_RATE", new int[] { 9, 18 });
        cellPositions.put("LEAD_CONV_RATE", new int[] { 11, 18 });
        cellPositions.put("NO_OF_AGENTS", new int[] { 38, 18 });
        cellPositions.put("NO_OF_LEADS", new int[] { 16, 15 });
        cellPositions.put("REV_PER_DAY", new int[] { 27, 15 });
        cellPositions.put("NO_OF_ACCT", new int[] { 14, 12 });
        cellPositions.put("DAYS_PER_ACCT", new int[] { 25, 12 });
        cellPositions.put("OHD_PER_AGT", new int[] { 31, 12 });
        cellPositions.put("ACCT_PER_AGT", new int[] { 19, 10 });
        cellPositions.put("COST_OF_SIS", new int[] { 22, 10 });
        cellPositions.put("COST_OF_OTHER", new int[] { 29, 10 });
        cellPositions.put("DIR_COST_PER_AGT", new int[] { 25, 8 });
        cellPositions.put("INDIR_COST_PER_AGT", new int[] { 33, 8 });
        cellPositions.put("REV_PER_DEAL", new int[] { 5, 6 });
        cellPositions.put("DEAL_VOLUME", new int[] { 11, 6 });
        cellPositions.put("COST_PER_AGT", new int[] { 29, 6 });
        cellPositions.put("REVENUE", new int[] { 9, 3 });
        cellPositions.put("COST_OF_SALES", new int[] { 35, 3 });
        cellPositions.put("PCT_COST_OF_SALES", new int[] { 21, 1 });
    }

    /**
     * Does nothing; the configuration is loaded on the first request. <br><br>
     */
    public final void init() { }

    /**
     * The Servlet GET method. Redirects to the POST handler. <br><br>
     * @param req Contains client request.
     * @param resp Contains server reponse.
     */
    public final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    /**
     * The Servlet POST method. Writes the request values into the workbook
     * and returns the resulting cell values as key=value pairs.
     * @param req Contains client request.
     * @param resp Contains server reponse.
     */
    public final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        System.out.println("------------ Start Response ----------------");
        System.out.println("Requestor Host: "+       req.getRemoteHost()+
                        " Port:"            +       req.getRemotePort()+
                        " User:"            +       req.getRemoteUser()+
                        " Addr:"            +       req.getRemoteAddr());
        ReleaseManager mgr = null;
        try {
            System.out.println("********** Initializing *****************************");
            // The configuration is read once, on the first request that finds it, and kept for the
            // life of the servlet instance; later edits to the file are not picked up. It is kept
            // only once loaded, so no request sees it part way.
            if (config==null) {
                Properties loaded = new Properties();
                File configFile = new File("C:/Tomcat5.5/webapps/sales/config.properties");
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(configFile);
                    loaded.load(fis);
                } finally {
                    // Closing in finally releases the file handle even when load fails part way.
                    if (fis != null) fis.close();
                }
                config = loaded;
            }
            // Every COM object created below is tied to this manager, and the finally block
            // releases them all even if Excel throws.
            mgr = new ReleaseManager();
            ExcelApplication app = new ExcelApplication(mgr);
            app.Visible(false);
            // open workbook
            ExcelWorkbooks wbs = app.Workbooks();
            System.out.println("Opening "+ getWorkbookPath());

            ExcelWorkbook wb = wbs.Open(getWorkbookPath());
            ExcelWorksheets wss = wb.Worksheets();
            // The sheet name comes from the "wsname" property; a missing or unmatched name ends
            // the request with a ServletException.
            ExcelWorksheet ws = findWorksheet(wss, config.getProperty("wsname"));
            ExcelRange rng = ws.Cells();
            // Only these four cells take input; the outputs written below are read after Excel
            // recalculates from them.
            fillCell(rng, "REV_ACCT", req);
            fillCell(rng, "CLOSURE_RATE", req);
            fillCell(rng, "LEAD_CONV_RATE", req);
            fillCell(rng, "NO_OF_AGENTS", req);
            resp.setContentType("text/plain");
            resp.setHeader("X-Content-Type-Options", "nosniff");
            PrintWriter out = resp.getWriter();
                // Each value is written as key=value followed by '&', so the body always ends with
                // a trailing '&' and values are not URL-encoded.
                writeCell(out, rng, "REV_ACCT");
                writeCell(out, rng, "CLOSURE_RATE");
                writeCell(out, rng, "LEAD_CONV_RATE");
                writeCell(out, rng, "NO_OF_AGENTS");
                writeCell(out, rng, "NO_OF_LEADS");
                writeCell(out, rng, "REV_PER_DAY");
                writeCell(out, rng, "NO_OF_ACCT");
                writeCell(out, rng, "DAYS_PER_ACCT");
                writeCell(out, rng, "OHD_PER_AGT");
                writeCell(out, rng, "ACCT_PER_AGT");
                writeCell(out, rng, "COST_OF_SIS");
                writeCell(out, rng, "COST_OF_OTHER");
                writeCell(out, rng, "DIR_COST_PER_AGT");
                writeCell(out, rng, "INDIR_COST_PER_AGT");
                writeCell(out, rng, "REV_PER_DEAL");
                writeCell(out, rng, "DEAL_VOLUME");
                writeCell(out, rng, "COST_PER_AGT");
                writeCell(out, rng, "REVENUE");
                writeCell(out, rng, "COST_OF_SALES");
                writeCell(out, rng, "PCT_COST_OF_SALES");
            // cleanup
            wb.Close(false, getWorkbookPath(), false);
            wbs.Close();
            app.Quit();
        } catch (JComException e) {
            e.printStackTrace();
            // JCom failures surface as ServletException with only the message; the stack trace
            // goes to standard output.
            throw new ServletException(e.getMessage());
        } catch (ServletException e) {
            // Rethrown unchanged so the Throwable handler below does not wrap it a second time.
            throw e;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new ServletException(t.getMessage(), t);
        } finally {
            System.out.println("********** Releasing *****************************");
            // Runs on success and on failure, so Excel's COM references are freed even when Quit
            // was never reached.
            if (mgr != null) mgr.release();
        }
    }

    private void writeCell(PrintWriter out, ExcelRange rng, String key) {
        // The key must be one of those put in the constructor, otherwise pos is null and the next
        // line throws.
        int pos[] = (int[]) cellPositions.get(key);
        // Text() returns the cell as Excel displays it, with the cell's number format applied, not
        // the raw value.
        String val = rng.Item(pos[0], pos[1]).Text();
        out.write(key + "=" + val + "&");
    }

    private void fillCell(ExcelRange rng, String key, HttpServletRequest req) {
        int pos[] = (int[]) cellPositions.get(key);
            String value = req.getParameter(key);
            System.out.println("====" + " row " + pos[0] + " col " + pos[1] + " - " + value);
            System.out.println("====" + " " + key + " " + pos[0] + ":" + pos[1] + " - " + value);
        rng.Item(pos[0], pos[1]).Value(cellInput(value));
    }

    /**
     * Returns the value as Excel should store it: numbers pass through,
     * any other text that Excel would read as a formula is kept as literal text.
     */
    private static String cellInput(String value) {
        // Null input is returned unchanged, so a missing request parameter is written to the cell
        // as null rather than as text.
        if (value == null) return value;
        String t = value.trim();
        if (t.length() == 0) return value;
        char c = t.charAt(0);
        // Only a leading '=', '+', '-' or '@' can make Excel treat the entry as a formula; any
        // other first character passes through untouched.
        if (c != '=' && c != '+' && c != '-' && c != '@') return value;
        // A trailing percent sign is dropped before parsing, so "-12.5%" counts as a number and is
        // kept as is, while "=SUM(A1)" fails to parse and gets the quote.
        String num = t.endsWith("%") ? t.substring(0, t.length() - 1) : t;
        try {
            Double.parseDouble(num);
            return value;
        } catch (NumberFormatException e) {
            // The leading apostrophe makes Excel store the rest as literal text; the original
            // untrimmed value follows it.
            return "'" + value;
        }
    }
    private String getWorkbookPath() {
        return config.getProperty("xlfile");
    }
    /**
     * ExcelWorksheetsを走査し、指定した名称のExcelWorksheetを取得する
     * @param wss ExcelWorksheets
     * @param name ワークシートの名称
     * @return ExcelWorksheet
     */
    private static ExcelWorksheet findWorksheet(ExcelWorksheets wss, String name) throws ServletException {
        // Names are compared without regard to case, and the first matching sheet wins.
        ExcelWorksheet ws = null;
        // worksheet indexes are 1-based and Count() is inclusive
        for (int i=1, n=wss.Count(); i<=n; i++) {
            ExcelWorksheet tmp = wss.Item(i);
            if (tmp.Name().equalsIgnoreCase(name)) {
                ws = tmp;
                break;
            }
        }
        // A null name never matches, since equalsIgnoreCase(null) is false, so it also ends up
        // here.
        if (ws == null) throw new ServletException("No worksheet is found. [" + name + "]");
        return ws;
    }
}
