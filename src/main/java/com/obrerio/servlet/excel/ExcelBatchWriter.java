/*
 * Runs a background worker that wakes every 60 seconds and drains four queues: cell writes,
 * cell-range reads, XML table reads and per-file commands. It answers each read by storing text in
 * a shared responses table under the request's key. While ExcelAccessServlet.enabled is set, it
 * drives Excel through JCom handles. openWorksheets starts Excel on demand and caches each
 * workbook in the servlet's workbook map with a last-access time, and saveAndCloseIdle later
 * closes workbooks and stops Excel once none is open. Otherwise each pass hands the work to
 * ExcelWorkbookCache.
 */
package com.obrerio.servlet.excel;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;

import com.obrerio.util.HexDesUtil;

import jp.ne.so_net.ga2.no_ji.jcom.JComException;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelApplication;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelRange;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelWorkbook;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelWorksheet;
import jp.ne.so_net.ga2.no_ji.jcom.excel8.ExcelWorksheets;

/**
 * <p>Title: ExcelBatchWriter class</p>
 * <p>Description: This thread periodically processes the queued cell writes,
 * cell reads, table reads and workbook commands, through Excel when it is
 * enabled and through Apache POI otherwise.</p>
 */
public final class ExcelBatchWriter extends Thread {
  /**
   * Set by requestSave; the next pass saves and closes every open workbook, then clears it.
   */
  private boolean pendingSave;
  /**
   * Pending cell writes keyed "file__sheet__row__column" with the text to write; each
   * takeCellWrites(true) replaces the table with a fresh one.
   */
  private Hashtable pendingCellWrites;
  /**
   * Pending range reads: each request key maps to a HashMap from "file__sheet__row__column" to the
   * name that labels that cell in the reply.
   */
  private Hashtable pendingRangeReads;
  /**
   * Pending XML table reads: each request key maps to a HashMap from
   * "file__sheet__<letter><count>__tableName" to a comma-separated column list, where the letter V
   * marks a vertical table.
   */
  private Hashtable pendingXmlTables;
  /**
   * Finished replies keyed by request key; a request that failed stores an empty string.
   */
  private Hashtable responses;
  /**
   * Pending commands keyed by file name, each value a comma-separated command such as SAVE,
   * SAVE,CLOSE, SAVE,newName, SAVELATER,newName or CLOSE; one command per file per batch.
   */
  private Hashtable pendingCommands;
  /**
   * Created on the first pass with Excel disabled and reused afterwards.
   */
  private ExcelWorkbookCache poiWriter;
  /**
   * File and sheet of the worksheet handle fetched last; they outlive a pass, but each pass starts
   * with a null worksheet, so the first key always fetches afresh.
   */
  private String currentFile;
  private String currentSheet;
  /**
   * Failures in openWorksheets since a workbook was last newly opened; at three the worker
   * switches to POI.
   */
  private int errorCount;
  private ExcelAccessServlet servlet;
  /**
   * Volatile so that a call to setStopped from another thread is seen by the loop.
   */
  private volatile boolean stopped;

  /**
   * Constructor for ExcelBatchWriter.
   * @param servlet ExcelAccessServlet
   */
  public ExcelBatchWriter(ExcelAccessServlet servlet) {
    // Nothing is opened here; Excel and the POI cache are created lazily by the first pass that
    // needs them.
    this.servlet = servlet;
    this.pendingSave = false;
    this.pendingCellWrites = new Hashtable();
    this.pendingRangeReads = new Hashtable();
    this.pendingXmlTables = new Hashtable();
    this.responses = new Hashtable();
    this.pendingCommands = new Hashtable();
    this.poiWriter = null;
    this.currentFile = null;
    this.currentSheet = null;
    this.errorCount = 0;
  }

  /**
   * Every 60 seconds closes idle workbooks and processes the queued cell
   * writes, cell reads, table reads and commands.
   */
  public final void run() {
    while (!this.stopped) {
      // An interrupt only ends the wait early; the pass below still runs before stopped is checked
      // again.
      try {
        sleep(60000); // Every 60 seconds...
      } catch (InterruptedException ie) {
      } catch (Exception e) {
        e.printStackTrace();
      }
      // A requested save goes first: every workbook is closed whatever its idle time, after saving
      // those that SAVELATER marked.
      if (ExcelAccessServlet.enabled && this.pendingSave) {
        saveAndCloseIdle(true);
        this.pendingSave = false; // done until the next request
      }
      // Idle workbooks are closed only in a pass with nothing queued, so a busy queue keeps them
      // open.
      if (ExcelAccessServlet.enabled && this.pendingCellWrites.size() == 0 &&
          this.pendingRangeReads.size() == 0 &&
          this.pendingXmlTables.size() == 0 &&
          this.pendingCommands.size() == 0) {
        saveAndCloseIdle(false);
      }

      if (ExcelAccessServlet.enabled && this.pendingCellWrites.size() != 0) {
        // Write to the cells
        Iterator keys;

        // The queue is swapped for an empty one first, so writes arriving during this loop wait
        // for the next pass, and a failed write is not queued again.
        Hashtable cells = takeCellWrites(true);
        ExcelWorksheets worksheets = null;
        ExcelWorksheet worksheet = null;
        ExcelRange range = null;
        String key;
        String[] keyParts;
        String file;
        String sheet;
        int row;
        int col;
        String value;

        // For a key a.xls__Sheet1__4__C with value 10, the loop gets the worksheets of a.xls
        // (opening it if not cached), finds Sheet1 and writes 10 into row 4 at the column
        // parseColumn gives for C.
        keys = cells.keySet().iterator();
        try {
          while (keys.hasNext()) {
            key = (String)keys.next();
            // one write failing leaves the others to be written
            try {
              keyParts = key.split("__");
              value = (String)cells.get(key);
              file = keyParts[0];
              sheet = keyParts[1];
              row = ExcelAccessServlet.parseInteger(keyParts[2]);
              col = ExcelAccessServlet.parseColumn(keyParts[3]);
              if (range != null) {
                range.release();
                range = null; // released handles are dropped, so that none is released twice
              }
              // The worksheet handle is reused while consecutive keys name the same file and
              // sheet; otherwise the old handles are released before new ones are fetched.
              if (!file.equals(currentFile) || !sheet.equals(currentSheet) ||
                  worksheet == null) {
                if (ExcelAccessServlet.isDebugAll(servlet)) {
                  System.out.println("==== Getting worksheet " + file + ":" +
                      sheet);
                }
                if (worksheet != null) {
                  worksheet.release();
                  worksheet = null;
                }
                if (worksheets != null) {
                  worksheets.release();
                  worksheets = null;
                }
                worksheets = openWorksheets(file);
                worksheet = findWorksheet(worksheets, sheet);
                currentFile = file;
                currentSheet = sheet;
              }
              // Cells() gives a new range handle for every key, released at the start of the next
              // key or in the finally block.
              range = worksheet.Cells();

              if (ExcelAccessServlet.isDebugAll(servlet)) {
                System.out.println("==== Input row " + row + " col " + col +
                    " - " + value);
              }
              // The one-cell handle is released as soon as its value is set.
              ExcelRange cell = range.Item(row, col);
              cell.Value(value);
              cell.release();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (range != null) {
            range.release();
          }
          if (worksheet != null) {
            worksheet.release();
          }
          if (worksheets != null) {
            worksheets.release();
          }
        }
      }
      // Reads run after the writes of the same pass, so they see values written earlier in this
      // pass.
      if (ExcelAccessServlet.enabled && this.pendingRangeReads.size() != 0) {
        buildRangeResponses();
      }
      if (ExcelAccessServlet.enabled && this.pendingXmlTables.size() != 0) {
        buildXmlResponses();
      }
      if (ExcelAccessServlet.enabled && this.pendingCommands.size() != 0) {
        processCommands();
      }
      // The checks below read enabled again, so if openWorksheets turned Excel off during this
      // pass, the POI branch runs in the same pass.
      if (!ExcelAccessServlet.enabled && this.pendingSave) {
        ExcelWorkbookCache.closeWorkbooks(true);
        this.pendingSave = false; // done until the next request
      }
      if (!ExcelAccessServlet.enabled && this.pendingCellWrites.size() == 0 &&
          this.pendingRangeReads.size() == 0 &&
          this.pendingXmlTables.size() == 0 &&
          this.pendingCommands.size() == 0) {
        ExcelWorkbookCache.closeWorkbooks(false);
      }
      if (!ExcelAccessServlet.enabled && this.poiWriter == null) {
        this.poiWriter = new ExcelWorkbookCache();
      }
      // In POI mode this class neither takes nor clears the queues; it only calls
      // ExcelWorkbookCache when a queue is not empty.
      if (!ExcelAccessServlet.enabled && this.pendingCellWrites.size() != 0) {
        this.poiWriter.applyUpdates();
      }
      if (!ExcelAccessServlet.enabled && this.pendingRangeReads.size() != 0) {
        this.poiWriter.buildQueryStrings();
      }
      if (!ExcelAccessServlet.enabled && this.pendingXmlTables.size() != 0) {
        this.poiWriter.buildXmlData();
      }
      // Pending commands in POI mode only trigger saveWorkbooks; this class does not read their
      // command words on this path.
      if (!ExcelAccessServlet.enabled && this.pendingCommands.size() != 0) {
        ExcelWorkbookCache.saveWorkbooks();
      }
    }
  }

  /**
   * Answers each queued range read by reading the displayed text of every listed cell and joining
   * name=value pairs, each followed by an ampersand. For example, a cell keyed a.xls__Sheet1__2__B
   * with name price that shows 12.5 gives price=12.5&. The pair order is the HashMap's iteration
   * order, which is unspecified. Handles are released after each request, so the next request
   * fetches its worksheet again.
   */
  private void buildRangeResponses() {
    Iterator keys;

    // Taking with clear detaches the batch, so reads queued during this call are answered in the
    // next pass.
    Hashtable ranges = takeRangeReads(true);
    ExcelWorksheets worksheets = null;
    ExcelWorksheet worksheet = null;
    ExcelRange range = null;
    String key;
    HashMap value;
    String data;

    keys = ranges.keySet().iterator();
    while (keys.hasNext()) {
      key = (String)keys.next();
      value = (HashMap)ranges.get(key);
      data = "";
      Iterator cells = value.keySet().iterator();
      String cellKey;
      String[] keyParts;
      String file;
      String sheet;
      int row;
      int col;
      String defaultValue;
      String cellValue;

      try {
        while (cells.hasNext()) {
          cellKey = (String)cells.next();
          keyParts = cellKey.split("__");
          defaultValue = (String)value.get(cellKey);
          file = keyParts[0];
          sheet = keyParts[1];
          row = ExcelAccessServlet.parseInteger(keyParts[2]);
          col = ExcelAccessServlet.parseColumn(keyParts[3]);
          if (range != null) {
            range.release();
          }
          // As with writes, the worksheet is fetched again only when the file or sheet changes
          // within one request.
          if (!file.equals(currentFile) || !sheet.equals(currentSheet) ||
              worksheet == null) {
            if (ExcelAccessServlet.isDebugAll(servlet)) {
              System.out.println("==== Getting worksheet " + file + ":" +
                  sheet);
            }
            if (worksheet != null) {
              worksheet.release();
            }
            if (worksheets != null) {
              worksheets.release();
            }
            worksheets = openWorksheets(file);
            worksheet = findWorksheet(worksheets, sheet);
            currentFile = file;
            currentSheet = sheet;
          }

          if (ExcelAccessServlet.isDebugAll(servlet)) {
            System.out.println("==== Output row " + row + " col " + col +
                " - " + defaultValue);
          }

          range = worksheet.Cells();
          // True asks for the text as Excel displays it, with its number format applied.
          cellValue = readCellText(range, row, col, true);

          data = data + defaultValue + "=" + cellValue + "&";
        }
      } catch (Exception e) {
        e.printStackTrace();
        data = ""; // a failed request is answered empty, not with a part of its data
      } finally {
        if (range != null) {
          range.release();
          range = null;
        }
        if (worksheet != null) {
          worksheet.release();
          worksheet = null;
        }
        if (worksheets != null) {
          worksheets.release();
          worksheets = null;
        }
      }
      if (ExcelAccessServlet.isDebugAll(servlet)) {
        System.out.println("Setting response =" + data);
      }
      // Each request key gets one entry, replacing any earlier reply under the same key.
      this.responses.put(key, data);
    }
  }

  /**
   * Builds an XML document for each queued table read: a data root, then one element named after
   * the table for each record, each holding one child per column tag with the escaped cell text.
   * Every entry of a request's map describes one table, so several tables can share one data root.
   */
  private void buildXmlResponses() {
    Iterator keys;
    Iterator cells;

    Hashtable tables = takeXmlTables(true);
    ExcelWorksheets worksheets = null;
    ExcelWorksheet worksheet = null;
    ExcelRange range = null;
    String key;
    HashMap value;

    keys = tables.keySet().iterator();
    while (keys.hasNext()) {
      key = (String)keys.next();
      value = (HashMap)tables.get(key);
      StringBuffer data = new StringBuffer();

      data.append("<data>\n");
      cells = value.keySet().iterator();
      String cellKey;
      String file;
      String sheet;
      boolean vertical;
      int len;
      int row;
      int col;
      String defaultValue;
      String columnList;
      String[] keyParts;
      String tableName;

      try {
        // Row and col are set once per request, so a column without a position continues from the
        // last column of the previous table in the same request.
        row = 0;
        col = 0;
        while (cells.hasNext()) {
          cellKey = (String)cells.next();
          defaultValue = (String)value.get(cellKey);
          keyParts = cellKey.split("__");
          // Here the map value is the comma-separated column list.
          columnList = defaultValue;
          defaultValue = null;
          String[] columns = columnList.split(",");

          file = keyParts[0];
          sheet = keyParts[1];
          // A third part such as V5 means a vertical table of 5 records; any other first letter,
          // such as H5, gives a horizontal one, and the text after the letter is trimmed and
          // parsed as the count.
          vertical = keyParts[2].startsWith("V");
          len = ExcelAccessServlet.parseInteger(keyParts[2].substring(1).trim());
          tableName = keyParts[3];

          if (ExcelAccessServlet.isDebugAll(servlet)) {
            System.out.println("Table=" + tableName + " Vertical=" + vertical +
                " len=" + len);
          }
          String[] tags = new String[columns.length];
          String[] formats = new String[columns.length];
          // ColLocation[0] holds each field's row and colLocation[1] its column; one of the two
          // advances for each record.
          int[][] colLocation = new int[2][columns.length];
          String[] parts;

          // Parse the column specifications
          for (int i = 0; i < columns.length; i++) {
            // For example, for a vertical table with list B__3__name,age__FMT, name sits at row 3
            // in the column parseColumn gives for B, and age sits at row 3 one column further
            // right and is read formatted.
            parts = columns[i].split("__");
            // An entry col__row__tag[__fmt] fixes the position; a shorter entry tag[__fmt] is
            // placed next to the previous field.
            if (parts.length > 2) {
              // Column, row and tag given explicitly.
              colLocation[1][i] = ExcelAccessServlet.parseColumn(parts[0]);
              colLocation[0][i] = ExcelAccessServlet.parseInteger(parts[1]);
              tags[i] = parts[2].trim();
              if (parts.length > 3) {
                formats[i] = parts[3].trim();
              }
            } else {
              // Position follows on from the previous column.
              if (vertical) {
                // In a vertical table the next field is in the same row, one column to the right.
                colLocation[0][i] = col;
                colLocation[1][i] = row + 1;
              } else {
                // In a horizontal table the next field is in the same column, one row down.
                colLocation[0][i] = col + 1;
                colLocation[1][i] = row;
              }
              tags[i] = parts[0].trim();
              if (parts.length > 1) {
                formats[i] = parts[1].trim();
              }
            }
            // The variables named col and row carry the row and the column of this field, for
            // placing the next follow-on field.
            col = colLocation[0][i];
            row = colLocation[1][i];
          }

          if (range != null) {
            range.release();
          }
          if (!file.equals(currentFile) || !sheet.equals(currentSheet) ||
              worksheet == null) {
            if (ExcelAccessServlet.isDebugAll(servlet)) {
              System.out.println("==== Getting worksheet " + file + ":" +
                  sheet);
            }
            if (worksheet != null) {
              worksheet.release();
            }
            if (worksheets != null) {
              worksheets.release();
            }
            worksheets = openWorksheets(file);
            worksheet = findWorksheet(worksheets, sheet);
            currentFile = file;
            currentSheet = sheet;
          }

          range = worksheet.Cells();
          // Generate our table
          for (int i = 0; i < len; i++) {
            String cellValue;

            // Record i reads each field i steps past its start: down for vertical tables and right
            // for horizontal ones; in the example, the second record reads row 4.
            data.append("<" + tableName + ">\n");
            for (int j = 0; j < tags.length; j++) {
              data.append("\t<" + tags[j] + ">");
              cellValue = null;
              // Only a format of FMT, in any case, gives the displayed text; a missing format
              // fails the comparison because the literal is the receiver, so the raw value is
              // read.
              if ("FMT".equalsIgnoreCase(formats[j])) {
                cellValue = readCellText(range, colLocation[0][j],
                    colLocation[1][j], true);
              } else {
                cellValue = readCellText(range, colLocation[0][j],
                    colLocation[1][j], false);
              }
              if (ExcelAccessServlet.isDebugAll(servlet)) {
                System.out.println("table=" + tableName + " row=" + colLocation[0][j] +
                    " col=" + colLocation[1][j] + " value='" + cellValue + "'");
              }
              // Cell text is escaped here, while tag and table names are inserted as given.
              data.append(HexDesUtil.escapeXml(cellValue));
              data.append("</" + tags[j] + ">\n");
              if (vertical) {
                colLocation[0][j]++;
              } else {
                colLocation[1][j]++;
              }
            }
            data.append("</" + tableName + ">\n");
          }
        }
        data.append("</data>\n");
      } catch (Exception e) {
        e.printStackTrace();
        data.setLength(0); // a failed request is answered empty, not with a part of its data
      } finally {
        if (range != null) {
          range.release();
          range = null;
        }
        if (worksheet != null) {
          worksheet.release();
          worksheet = null;
        }
        if (worksheets != null) {
          worksheets.release();
          worksheets = null;
        }
      }
      if (ExcelAccessServlet.isDebugAll(servlet)) {
        System.out.println("Setting response =" + data);
      }
      this.responses.put(key, data.toString());
    }
  }

  /**
   * Runs each queued per-file command. SAVE saves the open workbook in place or, with a second
   * part other than CLOSE, under that name. SAVE,CLOSE saves and then closes. SAVELATER records a
   * save to be made when saveAndCloseIdle closes the book. CLOSE closes without saving. SAVE and
   * CLOSE do nothing to a file that is not open in Excel, and unknown words are ignored.
   */
  private void processCommands() {
    Iterator keys;

    Hashtable commands = takeCommands(true);

    keys = commands.keySet().iterator();
    String key;
    String value;
    String[] parts;
    File file;
    String filename;
    while (keys.hasNext()) {
      key = (String)keys.next();
      value = (String)commands.get(key);
      // one command failing leaves the others of the batch to run
      try {
        // The first part is trimmed and matched in any case; the second part is used exactly as
        // written.
        parts = value.split(",");
        if (parts[0].trim().equalsIgnoreCase("SAVE")) {
          String saveAs = "";
          if (parts.length > 1) {
            if (!parts[1].equalsIgnoreCase("CLOSE")) {
              saveAs = parts[1];
            }
          }
          // Resolve the file against the base path
          file = null;
          // A bare name with no slash or backslash is appended to the base path by string
          // concatenation, so the base path must end with a separator. For example, a.xls with
          // base path C:\data\ becomes C:/data/a.xls, which is the key used in the workbook,
          // access and save-on-close maps.
          if (key.indexOf("/") == -1 && key.indexOf("\\") == -1) {
            file = new File(ExcelAccessServlet.getBasePath() + key);
          } else {
            file = new File(key);
          }
          filename = file.getAbsolutePath().replace('\\', '/');
          try {
            ExcelWorkbook book = (ExcelWorkbook)
                ExcelAccessServlet.getWorkbookMap().get(filename);
            if (book != null) {
              // An empty or blank second part means save in place; otherwise the new name is
              // resolved the same way as the key.
              if (saveAs.trim().length() == 0) {
                saveAs = null;
              } else {
                if (saveAs != null) {
                  if (saveAs.indexOf("/") == -1 && saveAs.indexOf("\\") == -1) {
                    file = new File(ExcelAccessServlet.getBasePath() + saveAs);
                  } else {
                    file = new File(saveAs);
                  }
                  saveAs = file.getAbsolutePath().replace('\\', '/');
                }
              }
              if (saveAs == null) {
                System.out.println("==== Saving " + filename);
                book.Save();
              } else {
                System.out.println("==== Saving " + filename + " As " + saveAs);
                book.SaveAs(saveAs);
              }
            }
            // The access time is stamped even when the file is not open, so the idle clock
            // restarts after a save.
            ExcelAccessServlet.getLastAccessMap().put(filename,
                new Long(System.currentTimeMillis()));
          } catch (JComException jce) {
            jce.printStackTrace();
            // The wrapped error reaches the catch at the end of the loop, so later commands still
            // run, while this one skips its CLOSE step.
            throw new ServletException(jce.getMessage());
          }
          if (parts.length > 1) {
            if (parts[1].equalsIgnoreCase("CLOSE")) {
              closeWorkbook(key);
            }
          }
        } else if (parts[0].trim().equalsIgnoreCase("SAVELATER")) {
          // Resolve the file against the base path
          file = null;
          if (key.indexOf("/") == -1 && key.indexOf("\\") == -1) {
            file = new File(ExcelAccessServlet.getBasePath() + key);
          } else {
            file = new File(key);
          }
          filename = file.getAbsolutePath().replace('\\', '/');
          String saveAs = "";
          if (parts.length > 1) {
            saveAs = parts[1];
          }
          // a copy's name is taken in the base path, as for an immediate save
          if (saveAs.trim().length() != 0 && saveAs.indexOf("/") == -1 && saveAs.indexOf("\\") == -1) {
            saveAs = new File(ExcelAccessServlet.getBasePath() + saveAs).getAbsolutePath().replace('\\', '/');
          }
          // The resolved file name is the key; an empty saveAs means Save in place at close time,
          // a name containing a slash is kept as written, and a later SAVELATER for the same file
          // replaces the entry.
          ExcelAccessServlet.getSaveOnCloseMap().put(filename, saveAs);
        } else if (parts[0].trim().equalsIgnoreCase("CLOSE")) {
          closeWorkbook(key);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * @param worksheets ExcelWorksheets
   * @param name String
   * @return ExcelWorksheet
   */
  private ExcelWorksheet findWorksheet(ExcelWorksheets worksheets, String
                                       name) throws JComException,
      ServletException {
    if (ExcelAccessServlet.isDebugAll(servlet)) {
      System.out.println("==== Finding worksheet " + name);
    }
    ExcelWorksheet worksheet;
    ExcelWorksheet theSheet = null;
    int count = worksheets.Count();

    // Worksheets are indexed from 1, so item i + 1 is the i-th of count; names match without
    // regard to case, and handles of sheets that do not match are released at once.
    for (int i = 0; i < count; i++) {
      worksheet = worksheets.Item(i + 1);
      if (worksheet.Name().equalsIgnoreCase(name)) {
        // The caller owns the returned handle and must release it.
        theSheet = worksheet;
        worksheet.Activate(); // This should make it the top worksheet
        break;
      }
      worksheet.release();
    }

    // When no name matches, every sheet name goes to the log and the ServletException fails the
    // caller's current key or request.
    if (theSheet == null) {
      for (int i = 0; i < count; i++) {
        worksheet = worksheets.Item(i + 1);
        System.out.println("Sheet: " + worksheet.Name());
        worksheet.release();
      }
      throw new ServletException("No worksheet is found. [" + name + "]");
    }
    return theSheet;
  }

  /**
   * @param file String
   * @return ExcelWorksheets
   */
  private ExcelWorksheets openWorksheets(String file) throws ServletException {
    File theFile = null;
    if (file.indexOf("/") == -1 && file.indexOf("\\") == -1) {
      theFile = new File(ExcelAccessServlet.getBasePath() + file);
    } else {
      theFile = new File(file);
    }
    String filename = theFile.getAbsolutePath().replace('\\', '/');
    try {
      // Excel is started, hidden, only on first need, and its Workbooks collection is fetched once
      // and kept in the servlet.
      if (ExcelAccessServlet.getExcelApplication() == null) {
        System.out.println("==== Starting Excel ====");
        ExcelAccessServlet.setExcelApplication(
            new ExcelApplication(ExcelAccessServlet.getReleaseManager()));
        ExcelAccessServlet.getExcelApplication().Visible(false);
      }
      if (ExcelAccessServlet.getExcelWorkbooks() == null) {
        ExcelAccessServlet.setExcelWorkbooks(ExcelAccessServlet.getExcelApplication().
                                             Workbooks());
      }

      if (ExcelAccessServlet.isDebugAll(servlet)) {
        System.out.println("==== Getting sheets " + filename);
      }
      // An open workbook is reused from the map; only a new open resets errorCount.
      ExcelWorkbook book = (ExcelWorkbook)
          ExcelAccessServlet.getWorkbookMap().get(filename);
      if (book == null) {
        System.out.println("==== Opening " + filename);
        book = ExcelAccessServlet.getExcelWorkbooks().Open(filename);
        ExcelAccessServlet.getWorkbookMap().put(filename, book);
        this.errorCount = 0;
      }
      // Every fetch refreshes the access time that saveAndCloseIdle compares against the timeout.
      ExcelAccessServlet.getLastAccessMap().put(filename,
                                           new Long(System.currentTimeMillis()));
      // The returned Worksheets handle belongs to the caller, which releases it.
      return book.Worksheets();
    } catch (JComException jce) {
      // Failures count up until the next new open; the third one, or any failure while Excel has
      // not started, turns enabled off so that later passes use POI.
      this.errorCount++;
      if (ExcelAccessServlet.getExcelApplication() == null || this.errorCount > 2) {
        System.out.println("Too many errors, switching to use Apache POI instead");
        ExcelAccessServlet.enabled = false;
      }
      jce.printStackTrace();
      throw new ServletException(jce.getMessage());
    }
  }

  /**
   * @param file String
   */
  private static void closeWorkbook(String file) throws ServletException {
    // The name is resolved as in openWorksheets so that the map key matches.
    File theFile = null;
    if (file.indexOf("/") == -1 && file.indexOf("\\") == -1) {
      theFile = new File(ExcelAccessServlet.getBasePath() + file);
    } else {
      theFile = new File(file);
    }
    String filename = theFile.getAbsolutePath().replace('\\', '/');
    try {
      ExcelWorkbook book = (ExcelWorkbook)
          ExcelAccessServlet.getWorkbookMap().get(filename);
      if (book != null) {
        // A first argument of false closes without saving; the workbook and access maps drop the
        // file, but an entry in the save-on-close map stays.
        book.Close(false, null, false);
        book.release();
        ExcelAccessServlet.getWorkbookMap().remove(filename);
        ExcelAccessServlet.getLastAccessMap().remove(filename);
      }
    } catch (JComException jce) {
      jce.printStackTrace();
      throw new ServletException(jce.getMessage());
    }
  }

  /**
   * @param range ExcelRange
   * @param row int
   * @param col int
   * @param formatted boolean
   * @return String
   */
  private static String readCellText(ExcelRange range, int row, int col,
                                     boolean formatted) throws JComException {
    String data;
    ExcelRange cell = range.Item(row, col);
    // Text is the cell's displayed text; when formatted is false it is replaced by the stored
    // value, so a cell showing 50% yields 0.5.
    data = cell.Text();
    if (!formatted) {
      Object value = cell.Value(); // read once: a formula is evaluated on each read
      data = value == null ? "" : String.valueOf(value); // an empty cell is empty text
    }
    // Only the formatted path can leave null here, and null is returned as it is.
    if (data != null) {
      data = data.trim();
    }
    // Only the cell handle is released; the caller keeps the range.
    cell.release();
    return data;
  }

  /**
   * Closes the workbooks that have not been accessed within the timeout,
   * saving first those that were registered for a later save. When no
   * workbook is left open, Excel is shut down.
   * @param all boolean if true then save and close everything.
   */
  private static void saveAndCloseIdle(boolean all) {
    Iterator keys;
    ExcelWorkbook book;
    long now = System.currentTimeMillis();

    String file;
    Long lasttime;
    boolean idletimeout;

    // A copy is iterated because entries are removed from the live map inside the loop.
    HashMap books = (HashMap)ExcelAccessServlet.getWorkbookMap().clone();

    keys = books.keySet().iterator();
    try {
      while (keys.hasNext()) {
        file = (String)keys.next();
        lasttime = (Long)ExcelAccessServlet.getLastAccessMap().get(file);
        idletimeout = false;
        // Timeout is in minutes: 5 gives 300000 ms. A negative timeout turns idle closing off,
        // leaving only the closes made with all set.
        if (ExcelAccessServlet.timeout >= 0) {
          idletimeout = (now - lasttime.longValue() >
                         ((ExcelAccessServlet.timeout * 60) * 1000));
        }

        if (all || idletimeout) { // if all do it, else check timeout
          book = (ExcelWorkbook)ExcelAccessServlet.getWorkbookMap().get(file);
          // Only files marked by SAVELATER are saved; the others close with their unsaved changes
          // dropped.
          if (ExcelAccessServlet.getSaveOnCloseMap().containsKey(file)) {
            String saveAs = (String)ExcelAccessServlet.getSaveOnCloseMap().get(file);
            if (saveAs.length() == 0) {
              System.out.println("==== Saving " + file);
              book.Save();
            } else {
              System.out.println("==== Saving " + file + " As " + saveAs);
              book.SaveAs(saveAs);
            }
          }
          System.out.println("==== Closing " + file);
          book.Close(false, file, false);
          book.release();
          // All three maps drop the file, so a later request opens it afresh.
          ExcelAccessServlet.getWorkbookMap().remove(file);
          ExcelAccessServlet.getLastAccessMap().remove(file);
          ExcelAccessServlet.getSaveOnCloseMap().remove(file);
        }
      }
    } catch (Exception e) {
      // One failure ends the loop for the remaining books in this pass; they are tried again in a
      // later pass.
      e.printStackTrace();
    }
    // With no workbook left, the Workbooks collection and Excel itself are released and the maps
    // replaced, so the next openWorksheets starts Excel again.
    if (ExcelAccessServlet.getWorkbookMap().size() == 0) {
      try {
        if (ExcelAccessServlet.getExcelWorkbooks() != null) {
          System.out.println("==== Closing Excel ====");
          ExcelAccessServlet.getExcelWorkbooks().Close();
          ExcelAccessServlet.getExcelWorkbooks().release();
          ExcelAccessServlet.setExcelWorkbooks(null);
        }
        ExcelAccessServlet.setWorkbookMap(new HashMap());
        ExcelAccessServlet.setLastAccessMap(new HashMap());
        if (ExcelAccessServlet.getExcelApplication() != null) {
          System.out.println("==== Stopping Excel ====");
          ExcelAccessServlet.getExcelApplication().Quit();
          ExcelAccessServlet.getExcelApplication().release();
          ExcelAccessServlet.setExcelApplication(null);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Called to end the worker's loop; interrupt the thread to end it at once.
   * @param stopped boolean
   */
  public final void setStopped(boolean stopped) {
    this.stopped = stopped;
  }

  /**
   * Called to mark this thread that a file must be saved.
   * @param save boolean
   */
  public final void requestSave(boolean save) {
    // Read by run in its next pass; passing false withdraws a request not yet handled.
    this.pendingSave = save;
  }

  /**
   * Returns the current set of pending updates. If clear is requested then this
   * set is cleared at the same time.
   * @param clear boolean if true then clear the list
   * @return Hashtable current pending list (cloned)
   */
  public final synchronized Hashtable takeCellWrites(boolean clear) {
    // Synchronized on the worker, so two take calls cannot swap the table at once; with clear
    // false, the live table itself is returned and changes to it reach the queue.
    Hashtable pending = this.pendingCellWrites;
    if (clear) {
      // Clone copies the table but not its values; the worker works on the copy while the field
      // points to a fresh table.
      pending = (Hashtable)this.pendingCellWrites.clone();
      this.pendingCellWrites = new Hashtable();
    }
    return pending;
  }

  /**
   * @return Hashtable
   */
  public final Hashtable getResponses() {
    // Returns the live table, so readers see replies as they are stored, and removing an entry
    // changes the worker's own table.
    return responses;
  }

  /**
   * @param clear boolean
   * @return Hashtable
   */
  public final synchronized Hashtable takeRangeReads(boolean clear) {
    // Same snapshot-and-swap as takeCellWrites, applied to range reads.
    Hashtable pending = this.pendingRangeReads;
    if (clear) {
      pending = (Hashtable)this.pendingRangeReads.clone();
      this.pendingRangeReads = new Hashtable();
    }
    return pending;
  }

  /**
   * @param clear boolean
   * @return Hashtable
   */
  public final synchronized Hashtable takeXmlTables(boolean clear) {
    // Same snapshot-and-swap as takeCellWrites, applied to XML table reads.
    Hashtable pending = this.pendingXmlTables;
    if (clear) {
      pending = (Hashtable)this.pendingXmlTables.clone();
      this.pendingXmlTables = new Hashtable();
    }
    return pending;
  }

  /**
   * @param clear boolean
   * @return Hashtable
   */
  public final synchronized Hashtable takeCommands(boolean clear) {
    // Same snapshot-and-swap as takeCellWrites, applied to per-file commands.
    Hashtable pending = this.pendingCommands;
    if (clear) {
      pending = (Hashtable)this.pendingCommands.clone();
      this.pendingCommands = new Hashtable();
    }
    return pending;
  }

}
