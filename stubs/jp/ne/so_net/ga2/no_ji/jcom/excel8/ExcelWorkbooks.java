/*
 * Stand-in for the JCom bridge's ExcelWorkbooks: the open workbooks of the plain Excel stand-in,
 * loaded from .xls files with Apache POI HSSF.
 */
package jp.ne.so_net.ga2.no_ji.jcom.excel8;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.ne.so_net.ga2.no_ji.jcom.JComException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class ExcelWorkbooks {
	private List open = new ArrayList();

	public ExcelWorkbook Open(String path) {
		File file = new File(path);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ExcelWorkbook book = new ExcelWorkbook(this, file, new HSSFWorkbook(in));
			open.add(book);
			return book;
		} catch (Exception e) {
			throw new JComException("Unable to open " + path + ": " + e.getMessage());
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
	}

	// Closes all workbooks, unsaved
	public void Close() {
		open.clear();
	}

	void remove(ExcelWorkbook book) {
		open.remove(book);
	}

	public void release() {
	}
}
