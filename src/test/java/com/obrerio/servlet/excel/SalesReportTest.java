/*
 * Checks /SalesReport. With no workbook, it answers 500. Once a workbook exists with formulas at
 * the output cells, it answers the inputs and then the outputs as name=value pairs. The settings
 * are copied from the sales config into a fixed path on the C: drive, and their xlfile and wsname
 * entries name the workbook and its sheet.
 */
package com.obrerio.servlet.excel;

import static org.junit.Assert.assertEquals;

import com.obrerio.service.TestServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class SalesReportTest {
	// The output cells, in the order of the answer, as {row, column}
	static final String[] OUTPUTS = {"NO_OF_LEADS", "REV_PER_DAY", "NO_OF_ACCT", "DAYS_PER_ACCT", "OHD_PER_AGT",
		"ACCT_PER_AGT", "COST_OF_SIS", "COST_OF_OTHER", "DIR_COST_PER_AGT", "INDIR_COST_PER_AGT", "REV_PER_DEAL",
		"DEAL_VOLUME", "COST_PER_AGT", "REVENUE", "COST_OF_SALES", "PCT_COST_OF_SALES"};
	/**
	 * Rows and columns here are 1-based; each is made 0-based when the cell is created.
	 */
	static final int[][] CELLS = {{16, 15}, {27, 15}, {14, 12}, {25, 12}, {31, 12}, {19, 10}, {22, 10}, {29, 10},
		{25, 8}, {33, 8}, {5, 6}, {11, 6}, {29, 6}, {9, 3}, {35, 3}, {21, 1}};

	@Test
	public void fillsTheWorkbookAndAnswersItsCellsOnceTheWorkbookIsThere() throws Exception {
		File config = new File("C:/Tomcat5.5/webapps/sales/config.properties");
		config.getParentFile().mkdirs();
		FileInputStream in = new FileInputStream("../../../sales/config.properties");
		Properties settings = new Properties();
		settings.load(in);
		in.close();
		FileOutputStream out = new FileOutputStream(config);
		settings.store(out, null);
		out.close();
		File book = new File(settings.getProperty("xlfile"));
		book.delete();
		TestServer.start();
		String[] input = {"REV_ACCT", "1000", "CLOSURE_RATE", "0.25", "LEAD_CONV_RATE", "0.5", "NO_OF_AGENTS", "4"};
		// The workbook was deleted above, so this first request must fail.
		assertEquals("500", TestServer.post("/SalesReport", input)[0]);

		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet(settings.getProperty("wsname"));
		StringBuffer expected = new StringBuffer();
		for (int i = 0; i < input.length; i += 2) expected.append(input[i] + "=" + input[i + 1] + "&");
		for (int i = 0; i < OUTPUTS.length; i++) {
			// product of the inputs R5, R9, R11 and R38 (500), plus the output's number
			HSSFRow row = sheet.getRow(CELLS[i][0] - 1);
			(row == null ? sheet.createRow(CELLS[i][0] - 1) : row).createCell(CELLS[i][1] - 1).setCellFormula("R5*R9*R11*R38+" + (i + 1));
			// With i starting at 0, the first output expects 501 and the sixteenth expects 516.
			expected.append(OUTPUTS[i] + "=" + (501 + i) + "&");
		}
		out = new FileOutputStream(book);
		wb.write(out);
		out.close();
		String[] r = TestServer.post("/SalesReport", input);
		assertEquals("200", r[0]);
		// The expected answer lists the inputs in the order sent, then the outputs in OUTPUTS
		// order, each pair followed by &.
		assertEquals(expected.toString(), r[1]);
	}
}
