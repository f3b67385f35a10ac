/*
 * Stand-in for the JCom bridge's ExcelWorksheet: one sheet of the plain Excel stand-in (Apache
 * POI HSSF). Activate() and release() have nothing to do.
 */
package jp.ne.so_net.ga2.no_ji.jcom.excel8;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelWorksheet {
	private HSSFWorkbook workbook;
	private int index;

	ExcelWorksheet(HSSFWorkbook workbook, int index) {
		this.workbook = workbook;
		this.index = index;
	}

	public String Name() {
		return workbook.getSheetName(index);
	}

	public void Activate() {
	}

	public ExcelRange Cells() {
		return new ExcelRange(workbook, workbook.getSheetAt(index), -1, -1);
	}

	public void release() {
	}
}
