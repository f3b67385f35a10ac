/*
 * Stand-in for the JCom bridge's ExcelRange: the cells of a sheet of the plain Excel stand-in,
 * or one of them, over Apache POI HSSF. Rows and columns are 1-based. Formulas are evaluated
 * when they are read, so after the latest writes.
 */
package jp.ne.so_net.ga2.no_ji.jcom.excel8;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFErrorConstants;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelRange {
	private static final String NUMBER = "[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?";

	private HSSFWorkbook workbook;
	private HSSFSheet sheet;
	private int row;
	private int col;

	ExcelRange(HSSFWorkbook workbook, HSSFSheet sheet, int row, int col) {
		this.workbook = workbook;
		this.sheet = sheet;
		this.row = row;
		this.col = col;
	}

	/**
	 * Unlike Excel, the indexes are not taken relative to this range's own cell.
	 */
	public ExcelRange Item(int row, int col) {
		return new ExcelRange(workbook, sheet, row - 1, col - 1);
	}

	// Stores the value as Excel does for typed input
	public void Value(String value) {
		HSSFCell cell = cell(value != null);
		if (value == null) {
			if (cell != null) sheet.getRow(row).removeCell(cell);
		} else if (value.trim().matches(NUMBER)) {
			cell.setCellValue(Double.parseDouble(value.trim()));
		} else if (value.startsWith("=")) {
			cell.setCellFormula(value.substring(1));
		} else if (value.startsWith("'")) {
			cell.setCellValue(new HSSFRichTextString(value.substring(1)));
		} else {
			cell.setCellValue(new HSSFRichTextString(value));
		}
	}

	// The raw value: the number, the text, or the formula's result
	public Object Value() {
		HSSFCell cell = cell(false);
		int type = cell == null ? HSSFCell.CELL_TYPE_BLANK : cell.getCellType();
		if (type == HSSFCell.CELL_TYPE_FORMULA) {
			HSSFFormulaEvaluator.CellValue result = new HSSFFormulaEvaluator(workbook).evaluate(cell);
			if (result.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) return new Double(result.getNumberValue());
			if (result.getCellType() == HSSFCell.CELL_TYPE_STRING) return result.getStringValue();
			if (result.getCellType() == HSSFCell.CELL_TYPE_BOOLEAN) return Boolean.valueOf(result.getBooleanValue());
			return null;
		} else if (type == HSSFCell.CELL_TYPE_NUMERIC) {
			return new Double(cell.getNumericCellValue());
		} else if (type == HSSFCell.CELL_TYPE_STRING) {
			return cell.getRichStringCellValue().getString();
		} else if (type == HSSFCell.CELL_TYPE_BOOLEAN) {
			return Boolean.valueOf(cell.getBooleanCellValue());
		}
		return null;
	}

	// The text as displayed with the cell's format
	public String Text() {
		HSSFCell cell = cell(false);
		if (cell == null) return "";
		// one evaluator, so that the formatter takes the result from its cache
		HSSFFormulaEvaluator evaluator = new HSSFFormulaEvaluator(workbook);
		if (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
			HSSFFormulaEvaluator.CellValue result = evaluator.evaluate(cell);
			if (result.getCellType() == HSSFCell.CELL_TYPE_ERROR) return HSSFErrorConstants.getText(result.getErrorValue());
		}
		return new HSSFDataFormatter().formatCellValue(cell, evaluator);
	}

	public void release() {
	}

	private HSSFCell cell(boolean create) {
		HSSFRow r = sheet.getRow(row);
		if (r == null && create) r = sheet.createRow(row);
		if (r == null) return null;
		HSSFCell c = r.getCell(col);
		if (c == null && create) c = r.createCell(col);
		return c;
	}
}
