/*
 * Stand-in for the JCom bridge's ExcelWorkbook: one workbook of the plain Excel stand-in, held
 * in memory with Apache POI HSSF until it is saved or closed.
 */
package jp.ne.so_net.ga2.no_ji.jcom.excel8;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.ne.so_net.ga2.no_ji.jcom.JComException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelWorkbook {
	private ExcelWorkbooks owner;
	private File file;
	private HSSFWorkbook workbook;

	ExcelWorkbook(ExcelWorkbooks owner, File file, HSSFWorkbook workbook) {
		this.owner = owner;
		this.file = file;
		this.workbook = workbook;
	}

	public ExcelWorksheets Worksheets() {
		return new ExcelWorksheets(workbook);
	}

	public void Save() {
		write(file);
	}

	public void SaveAs(String path) {
		write(new File(path));
	}

	// Drops the workbook; the arguments (save changes, file name, route) are not used
	public void Close(boolean saveChanges, String fileName, boolean routeWorkbook) {
		// Unlike Excel, saveChanges true writes no file here.
		owner.remove(this);
	}

	public void release() {
	}

	private void write(File target) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(target);
			workbook.write(out);
		} catch (IOException e) {
			throw new JComException("Unable to save " + target + ": " + e.getMessage());
		} finally {
			try { if (out != null) out.close(); } catch (IOException e) {}
		}
	}
}
