/*
 * Stand-in for the JCom bridge's ExcelWorksheets: the sheets of a workbook of the plain Excel
 * stand-in (Apache POI HSSF), indexed from 1.
 */
package jp.ne.so_net.ga2.no_ji.jcom.excel8;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelWorksheets {
	private HSSFWorkbook workbook;

	ExcelWorksheets(HSSFWorkbook workbook) {
		this.workbook = workbook;
	}

	public int Count() {
		return workbook.getNumberOfSheets();
	}

	public ExcelWorksheet Item(int index) {
		return new ExcelWorksheet(workbook, index - 1);
	}

	public void release() {
	}
}
