/*
 * Keeps parsed HSSF workbooks open in static maps keyed by absolute path, and serves the batches
 * that ExcelAccessServlet.worker hands over: cell writes, named cell reads returned as query
 * strings, repeated field reads returned as XML, and save, deferred save and close commands. Each
 * instance holds a cursor made of the current file, sheet and formula evaluator. The batch methods
 * replace that cursor only when an entry names another file or sheet. Workbooks load lazily
 * through openWorkbook, which also stamps their last access time. closeWorkbooks later writes any
 * deferred save and drops workbooks idle beyond the timeout, while read results go into the
 * worker's response table under each request's key.
 */
package com.obrerio.servlet.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import com.obrerio.util.HexDesUtil;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFErrorConstants;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * The static maps are shared by every instance, while the sheet cursor belongs to each instance,
 * so two instances may point at different sheets of the same cached workbook.
 */
public final class ExcelWorkbookCache {
  /**
   * Parsed workbooks by absolute path with forward slashes; streams, fileSystems, lastAccess and
   * pendingSaves all use this same key.
   */
  private static HashMap workbooks = new HashMap();

  /**
   * Input stream each workbook was read from, kept open until the workbook is closed; the closing
   * code removes a workbook's entries only when a stream is found here.
   */
  private static HashMap streams = new HashMap();

  private static HashMap fileSystems = new HashMap();

  /**
   * Milliseconds of the last open, save or lookup per key; closeWorkbooks compares the age against
   * the timeout.
   */
  private static HashMap lastAccess = new HashMap();

  /**
   * Deferred SAVELATER targets per key: a resolved copy path, or an empty string meaning write
   * back over the original file.
   */
  private static HashMap pendingSaves = new HashMap();

  private static boolean loaded = false;

  private String currentFile = null;

  private String currentSheetName = null;

  /**
   * Sheet the batch methods read and write; it is null when the named sheet does not exist, which
   * makes the next entry look the sheet up again.
   */
  private HSSFSheet currentSheet = null;

  /**
   * Evaluator built for currentSheet; readCell uses it for formula cells, so it must be replaced
   * together with the sheet.
   */
  private HSSFFormulaEvaluator formulaEvaluator = null;

  /**
   * Counts consecutive failed opens across all files; a successful open resets it to zero.
   */
  private static int errorCount = 0;

  /**
   * Writes each queued cell update; keys take the form file__sheet__row__column and map to the
   * text to store. Row and column are treated as one-based, so row 5 with a column that yields 3
   * is written to zero-based row 4, cell 2.
   */
  public final void applyUpdates() {
    Hashtable updates = ExcelAccessServlet.worker.takeCellWrites(true);

    for (Iterator i = updates.keySet().iterator(); i.hasNext(); ) {
      // one update failing leaves the others to be written
      try {
        String key = (String)i.next();
        String[] vals = key.split("__");
        String val = (String)updates.get(key);

        String fn = vals[0];
        String sheet = vals[1];
        int row = HexDesUtil.parseInteger(vals[2]);
        int col = HexDesUtil.spreadsheetColumnIndex(vals[3]);

        // Reuses the cursor while consecutive entries name the same file and sheet, so no new
        // evaluator is built per cell.
        if (!fn.equals(currentFile) || !sheet.equals(currentSheetName) ||
            currentSheet == null) {
          currentSheet = ExcelWorkbookCache.getSheet(fn, sheet);
          // the evaluator follows the sheet, so that later reads evaluate in this workbook
          formulaEvaluator = ExcelWorkbookCache.createEvaluator(fn, currentSheet);
          currentFile = fn;
          currentSheetName = sheet;
        }

        // writeCells takes a map from zero-based column text to value, so a single update becomes
        // a one-entry map.
        HashMap cache = new HashMap();
        cache.put(String.valueOf(col-1), val);
        ExcelWorkbookCache.writeCells(currentSheet, row-1, cache);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Answers each queued read request with a query string: each entry file__sheet__row__column maps
   * to a parameter name, giving text such as qty=4&total=12.5& with a trailing ampersand. Values
   * are appended by string concatenation of readCell's result, so a Long prints without a decimal
   * part.
   */
  public final void buildQueryStrings() {
    Hashtable requests = ExcelAccessServlet.worker.takeRangeReads(true);

    for (String reqKey : (Set<String>) requests.keySet()) {
      HashMap reqs = (HashMap)requests.get(reqKey);

      String qs = ""; // main buffer
      try {
        for (Iterator i = reqs.keySet().iterator(); i.hasNext(); ) {
          String key = (String)i.next();
          String[] vals = key.split("__");
          String name = (String)reqs.get(key);

          String fn = vals[0];
          String sheet = vals[1];
          int row = HexDesUtil.parseInteger(vals[2]);
          int col = HexDesUtil.spreadsheetColumnIndex(vals[3]);

          if (!fn.equals(currentFile) || !sheet.equals(currentSheetName) ||
              currentSheet == null) {
            currentSheet = ExcelWorkbookCache.getSheet(fn, sheet);
            formulaEvaluator = ExcelWorkbookCache.createEvaluator(fn, currentSheet);
            currentFile = fn;
            currentSheetName = sheet;
          }

          // readCell takes the one-based row and column itself, unlike writeCells, which receives
          // already reduced numbers.
          qs += name + "=" + readCell(currentSheet, row, col) + "&";
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        qs = ""; // a failed request is answered empty, not with a part of its data
      }
      // The response is stored even when empty, so every request key taken from the worker gets an
      // answer.
      ExcelAccessServlet.worker.getResponses().put(reqKey, qs);
    }
  }

  /**
   * Answers each XML request. An entry key file__sheet__V<count>__element (any other leading
   * letter means horizontal) maps to a comma list of fields, each COL__ROW__NAME or just NAME,
   * with an optional trailing flag. For example V3__item with B__2__name,qty puts name at row 2 of
   * column B and qty one column to its right, then emits three item elements read from rows 2, 3
   * and 4.
   */
  public final void buildXmlData() {
    Hashtable requests = ExcelAccessServlet.worker.takeXmlTables(true);

    for (String reqKey : (Set<String>) requests.keySet()) {
      HashMap reqs = (HashMap)requests.get(reqKey);

      StringBuffer xmlBuf = new StringBuffer("<data>\n"); // main buffer

      try {
        // Last position carries over between the entries of one request
        int lastRow = 0;
        int lastCol = 0;
        for (Iterator i = reqs.keySet().iterator(); i.hasNext(); ) {
          String key = (String)i.next();
          String val = (String)reqs.get(key);

          String[] vals = key.split("__");
          String[] inVals = val.split(",");

          String fn = vals[0];
          String sheet = vals[1];
          boolean isVert = vals[2].startsWith("V");
          // The count follows the leading letter, so V3 yields 3 records; a count of zero emits no
          // elements for that entry.
          int countLen = HexDesUtil.parseInteger(vals[2].substring(1).trim());
          String fieldName = vals[3];

          String[] fields = new String[inVals.length];
          String[] formats = new String[inVals.length];
          int[][] loc = new int[2][inVals.length]; // row, col

          for (int x = 0; x < inVals.length; x++) {
            String[] subVals = inVals[x].split("__");

            if (subVals.length > 2) { // COL__ROW__NAME[__FLAG]
              loc[1][x] = HexDesUtil.spreadsheetColumnIndex(subVals[0]);
              loc[0][x] = HexDesUtil.parseInteger(subVals[1]);
              fields[x] = subVals[2].trim();
              if (subVals.length > 3) {
                formats[x] = subVals[3].trim();
              }
            } else { // NAME[__FLAG]
              // A field without a location follows the previous field, counting from row 0 and
              // column 0 for the first field of a request.
              if (isVert) { // vertical offset
                loc[0][x] = lastRow;
                loc[1][x] = lastCol+1;
              } else { // horizontal offset
                loc[0][x] = lastRow+1;
                loc[1][x] = lastCol;
              }

              fields[x] = subVals[0].trim();
              if (subVals.length > 1) {
                formats[x] = subVals[1].trim();
              }
            }

            // Tracks the position just assigned, so each unplaced field is placed relative to the
            // field before it.
            lastRow = loc[0][x];
            lastCol = loc[1][x];
          }

          if (!fn.equals(currentFile) || !sheet.equals(currentSheetName) ||
              currentSheet == null) {
            currentSheet = ExcelWorkbookCache.getSheet(fn, sheet);
            formulaEvaluator = ExcelWorkbookCache.createEvaluator(fn, currentSheet);
            currentFile = fn;
            currentSheetName = sheet;
          }

          // Each record reads every field once and then moves that field's own position, so all
          // fields advance in step.
          for (int z = 0; z < countLen; z++) {
            xmlBuf.append("<" + fieldName + ">\n");
            for (int u = 0; u < fields.length; u++) {
              xmlBuf.append("\t<" + fields[u] + ">");
              // Values are XML-escaped, and a missing cell becomes the text null through
              // String.valueOf.
              String text = HexDesUtil.escapeXml(String.valueOf(readCell(currentSheet, loc[0][u], loc[1][u])));
              xmlBuf.append(text);
              xmlBuf.append("</" + fields[u] + ">\n");
              if (isVert) {
                // vertical offset rows
                loc[0][u]++;
              } else {
                // horizontal offset columns
                loc[1][u]++;
              }
            }
            xmlBuf.append("</" + fieldName + ">\n");
          }
        }

        // The closing tag is added only after all entries succeed; on failure the buffer is
        // cleared instead.
        xmlBuf.append("</data>\n");
      } catch (Exception ex) {
        ex.printStackTrace();
        xmlBuf.setLength(0); // a failed request is answered empty, not with a part of its data
      }
      ExcelAccessServlet.worker.getResponses().put(reqKey, xmlBuf.toString());
    }
  }

  // Runs the SAVE, SAVELATER and CLOSE commands on cached workbooks
  public static void saveWorkbooks() {
    // Commands are keyed by file name; the command text is split on commas and the first item
    // picks the action.
    Hashtable cmdFiles = ExcelAccessServlet.worker.takeCommands(true);

    for (Iterator i = cmdFiles.keySet().iterator(); i.hasNext(); ) {
      String file = (String)i.next();
      String command = (String)cmdFiles.get(file);
      // one command failing leaves the others of the batch to run
      try {

        String[] commands = command.split(",");
        if (commands[0].trim().equalsIgnoreCase("SAVE")) {
          String copiedFile = "";
          if (commands.length > 1) {
            // A second item other than CLOSE is a copy target. SAVE,CLOSE saves in place and
            // closes, while SAVE,name saves to name and keeps the workbook open; later items are
            // not read.
            if (!commands[1].equalsIgnoreCase("CLOSE")) {
              copiedFile = commands[1];
            }
          }

          File wb = null;
          // A name with no slash or backslash is taken relative to the servlet base path, the same
          // resolution openWorkbook uses, so the cache key matches.
          if (file.indexOf("/") == -1 && file.indexOf('\\') == -1) {
            wb = new File(ExcelAccessServlet.getBasePath() + file);
          } else {
            wb = new File(file);
          }
          String key = wb.getAbsolutePath().replace('\\', '/');

          try {
            HSSFWorkbook workbook = (HSSFWorkbook)workbooks.get(key);
            // A file not in the cache is neither read nor written; only its access time is set.
            if (workbook != null) {
              // A blank copy name means writing over the original path held in key.
              if (copiedFile.trim().length() == 0) {
                copiedFile = null;
              } else if (copiedFile != null) {
                if (copiedFile.indexOf("/") == -1 && copiedFile.indexOf('\\') == -1) {
                  wb = new File(ExcelAccessServlet.getBasePath() + copiedFile);
                } else {
                  wb = new File(copiedFile);
                }
                copiedFile = wb.getAbsolutePath().replace('\\', '/');
              }

              String saveAs = copiedFile;
              if (saveAs == null || saveAs.trim().length() == 0) {
                saveAs = key;
              }

              FileOutputStream fs = new FileOutputStream(saveAs);
              try {
                workbook.write(fs);
              } finally {
                fs.close();
              }
            }

            // Refreshes the access time so a just-saved workbook is not closed by the next idle
            // sweep.
            lastAccess.put(key, new Long(System.currentTimeMillis()));
          } catch (Exception ex) {
            ex.printStackTrace();
            throw ex; // bubble
          }

          // The close runs only after a successful save; a failed write rethrows and skips it.
          if (commands.length > 1) {
            if (commands[1].equalsIgnoreCase("CLOSE")) {
              ExcelWorkbookCache.closeWorkbook(file);
            }
          }
        } else if (commands[0].trim().equalsIgnoreCase("SAVELATER")) {
          File wb = null;
          if (file.indexOf("/") == -1 && file.indexOf('\\') == -1) {
            wb = new File(ExcelAccessServlet.getBasePath() + file);
          } else {
            wb = new File(file);
          }
          String key = wb.getAbsolutePath().replace('\\', '/');

          // commands[1] is used as given, so SAVELATER alone leaves an empty target, meaning the
          // original file.
          String copiedFile = "";
          if (commands.length > 1) {
            copiedFile = commands[1];
          }
          // a copy's name is taken in the base path, as for an immediate save
          if (copiedFile.trim().length() != 0 && copiedFile.indexOf("/") == -1 && copiedFile.indexOf('\\') == -1) {
            copiedFile = new File(ExcelAccessServlet.getBasePath() + copiedFile).getAbsolutePath().replace('\\', '/');
          }

          // A later SAVELATER for the same file replaces the earlier target; the write itself
          // happens in closeWorkbooks.
          pendingSaves.put(key, copiedFile);
        } else if (commands[0].trim().equalsIgnoreCase("CLOSE")) {
          ExcelWorkbookCache.closeWorkbook(file);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Returns the sheet from the cached workbook; errors raised while loading pass through
   * unchanged, while errors in the sheet lookup are rewrapped with their message.
   */
  private static HSSFSheet getSheet(String sheetFile, String sheetName) throws Exception {
    HSSFWorkbook workbook = ExcelWorkbookCache.openWorkbook(sheetFile);

    try {
      // No sheet name given: first sheet
      if (sheetName == null || sheetName.length() == 0) {
        return workbook.getSheetAt(0);
      }

      // POI returns null for an unknown name, which the callers' cursor test then treats as no
      // sheet.
      return workbook.getSheet(sheetName);
    } catch (Exception ex) {
      throw new Exception("Error opening sheet " + ex.getMessage());
    }
  }

  /**
   * openWorkbook here finds the workbook just cached by getSheet, so the file is not read twice.
   */
  private static HSSFFormulaEvaluator createEvaluator(String sheetFile, HSSFSheet sheet) throws Exception {
    HSSFWorkbook workbook = ExcelWorkbookCache.openWorkbook(sheetFile);

    return new HSSFFormulaEvaluator(sheet, workbook);
  }

  /**
   * Returns the cached workbook for a path, loading it on first use; every call, hit or miss,
   * refreshes the access time.
   */
  private static HSSFWorkbook openWorkbook(String sheetFile) throws Exception {
    HSSFWorkbook workbook = null;

    File wb = null;
    if (sheetFile.indexOf("/") == -1 && sheetFile.indexOf('\\') == -1) {
      wb = new File(ExcelAccessServlet.getBasePath() + sheetFile);
    } else {
      wb = new File(sheetFile);
    }

    String key = wb.getAbsolutePath().replace('\\', '/');
    workbook = (HSSFWorkbook)workbooks.get(key);
    if (workbook == null) {
      System.out.println("==== Opening excel file " + key);
      FileInputStream fis = null;
      try {
        // The stream stays open after parsing and is recorded in streams, since the closing code
        // drops a workbook only when its stream is present.
        fis = new FileInputStream(key);
        POIFSFileSystem fs = new POIFSFileSystem(fis);
        workbook = new HSSFWorkbook(fs);
        workbooks.put(key, workbook);
        fileSystems.put(key, fs);
        streams.put(key, fis);
        errorCount = 0;
      } catch (Exception ex) {
        errorCount++;

        if (fis != null) {
          fis.close();
        }

        // Two failures in a row, across any files, set ExcelAccessServlet.enabled; a single
        // failure only rethrows.
        if (errorCount > 1) {
          // Give up and fall back to native Excel
          System.out.println("Too many errors, switching back to native Excel");
          ExcelAccessServlet.enabled = true;
        }

        throw new Exception("Error opening excel file:" + key + " " + ex.getMessage());
      }
    }

    lastAccess.put(key, new Long(System.currentTimeMillis()));

    return workbook;
  }

  /**
   * Drops a workbook from the cache without writing it; changes not yet saved are lost, and any
   * pending SAVELATER entry for the path is left in place.
   */
  private static void closeWorkbook(String sheetFile) throws Exception {
    File wb = null;
    if (sheetFile.indexOf("/") == -1 && sheetFile.indexOf('\\') == -1) {
      wb = new File(ExcelAccessServlet.getBasePath() + sheetFile);
    } else {
      wb = new File(sheetFile);
    }

    String key = wb.getAbsolutePath().replace('\\', '/');

    try {
      FileInputStream fis = (FileInputStream)streams.get(key);
      if (fis != null) {
        fis.close();
        streams.remove(key);
        fileSystems.remove(key);
        workbooks.remove(key);
        lastAccess.remove(key);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      throw ex; // bubble
    }
  }

  /**
   * Writes values into one zero-based row, creating the row and each missing cell; map keys are
   * zero-based column numbers as text.
   */
  private static void writeCells(HSSFSheet currentSheet, int rwn, HashMap writes) {
    HSSFRow row = null;

    try {
      row = currentSheet.getRow(rwn);
      if (row == null) {
        row = currentSheet.createRow(rwn);
      }

      for (String column : (Set<String>) writes.keySet()) {
        Object fld = writes.get(column);

        int realNo = new Integer(column).intValue();
        HSSFCell cell = row.getCell((short)realNo);

        if (cell == null) {
          cell = row.createCell((short)realNo);
        }

        if (fld instanceof String) {
          String text = (String)fld;
          // Text starting with = becomes a formula, so =A1+B1 is stored as A1+B1; values of types
          // other than String, Integer and Double are skipped.
          if (text.startsWith("=")) {
            cell.setCellFormula(text.substring(1)); // strip '='
          } else {
            cell.setCellValue(text);
          }
        } else if (fld instanceof Integer) {
          cell.setCellValue(((Integer)fld).intValue());
        } else if (fld instanceof Double) {
          cell.setCellValue(((Double)fld).doubleValue());
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      throw ex; // bubble
    }
  }

  /**
   * Reads a one-based position as a Java value: a trimmed String, Date, Long or Double, Boolean,
   * error text, or null when the row or cell is missing.
   */
  private Object readCell(HSSFSheet currentSheet, int rw, int col) {
    Object txtVal = null;
    int rwn = rw - 1;
    int cln = col - 1;

    HSSFRow row = null;

    try {
      row = currentSheet.getRow(rwn);
      if (row == null) {
        // Not having values returns null instead of blank
        return null;
      }

      HSSFCell cell = row.getCell((short)cln);

      if (cell == null) {
        // Return null if the cell doesn't exist
        return null;
      } else {
        switch (cell.getCellType()) {
          case HSSFCell.CELL_TYPE_STRING:
            txtVal = cell.getStringCellValue().trim();
            break;
          case HSSFCell.CELL_TYPE_NUMERIC:
            try {
              double dv = cell.getNumericCellValue();
              if (org.apache.poi.hssf.usermodel.HSSFDateUtil.isCellDateFormatted(cell)) {
                txtVal = org.apache.poi.hssf.usermodel.HSSFDateUtil.getJavaDate(dv);
              } else {
                Number out = new Double(dv);
                String str = String.valueOf(dv);
                // Whole numbers become Long: 42.0 prints as 42.0 and yields 42, while 2.5 stays a
                // Double, and so does a value printed in exponent form such as 1.0E10.
                if (str.endsWith(".0")) { // Integers can show as doubles
                  if (str.length() > 2) {
                    out = new Long(str.substring(0, str.length()-2));
                  }
                }
                txtVal = out; 
              }
            } catch (Exception ex) {
              throw ex;
            }
            break;
          case HSSFCell.CELL_TYPE_FORMULA:
            // Formula evaluator
            try {
              // Formula results depend on the evaluator matching currentSheet, which callers
              // ensure whenever they switch sheets.
              formulaEvaluator.setCurrentRow(row);
              HSSFFormulaEvaluator.CellValue fe =
                  formulaEvaluator.evaluate(cell);

              switch (fe.getCellType()) {
                case HSSFCell.CELL_TYPE_NUMERIC:
                  // Numeric formula results stay Double, without the whole-number conversion given
                  // to plain numeric cells.
                  txtVal = new Double(fe.getNumberValue());
                  break;
                case HSSFCell.CELL_TYPE_STRING:
                  txtVal = fe.getStringValue();
                  break;
                case HSSFCell.CELL_TYPE_BOOLEAN:
                  txtVal = new Boolean(fe.getBooleanValue());
                  break;
                case HSSFCell.CELL_TYPE_ERROR:
                  txtVal = HSSFErrorConstants.getText(fe.getErrorValue());
                  break;
                default:
                  txtVal = cell.getRichStringCellValue();
                  break;
              }
            } catch (Exception ex) {
              // Evaluation failures fall back to the raw cell value
              txtVal = cell.getRichStringCellValue();
            }
            break;
          case HSSFCell.CELL_TYPE_BOOLEAN:
            txtVal = new Boolean(cell.getBooleanCellValue());
            break;
          case HSSFCell.CELL_TYPE_ERROR:
            txtVal = HSSFErrorConstants.getText(cell.getErrorCellValue());
            break;
          default:
            txtVal = cell.getRichStringCellValue();
            break;
        }
      }
    } catch (Exception ex) {
      throw ex; // bubble
    }

    return txtVal;
  }

  /**
   * Closes cached workbooks idle longer than ExcelAccessServlet.timeout minutes, or all of them
   * when force is set, writing any SAVELATER target first. With a timeout of 30, a workbook is
   * closed once more than 1,800,000 ms have passed since its last access.
   */
  public static void closeWorkbooks(boolean force) {
    long now = System.currentTimeMillis();

    // Close all files after inactive for some time
    HashMap copy = (HashMap)workbooks.clone();
    try {
      for (Iterator i = copy.keySet().iterator(); i.hasNext(); ) {
        String key = (String)i.next();
        Long last = (Long)lastAccess.get(key);
        if (force || (now - last) > (ExcelAccessServlet.timeout * 60 * 1000)) {
          HSSFWorkbook workbook = (HSSFWorkbook)workbooks.get(key);

          // Also flush pending saves
          if (pendingSaves.containsKey(key)) {
            String copiedFile = (String)pendingSaves.get(key);

            String saveAs = copiedFile;
            if (saveAs == null || saveAs.trim().length() == 0) {
              saveAs = key;
            }

            FileOutputStream fs = new FileOutputStream(saveAs);
            try {
              workbook.write(fs);
            } finally {
              fs.close();
            }
          }

          System.out.println("==== Closing " + key);
          // Entries are dropped only when a stream is recorded, matching closeWorkbook.
          FileInputStream fis = (FileInputStream)streams.get(key);
          if (fis != null) {
            fis.close();
            streams.remove(key);
            fileSystems.remove(key);
            workbooks.remove(key);
            lastAccess.remove(key);
          }

          // Drop any pending save for this workbook
          pendingSaves.remove(key);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
