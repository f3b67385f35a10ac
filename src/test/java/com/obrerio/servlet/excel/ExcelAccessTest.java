/*
 * Exercises /ExcelAccess end to end. Each test writes a small .xls into TestServer.BOOKS with POI,
 * then posts cell writes (I__, IROW__, ICOL__, ITABLE__), reads (O__, OTABLE__) and file commands
 * (SAVE__, CLOSE__). It then checks the answer, or reads the saved file back with POI. The work is
 * queued for ExcelAccessServlet.worker, so read retries until the file parses, and waitForClose
 * polls the worker's queues and the workbook map. Several tests run once with
 * ExcelAccessServlet.enabled true and once with it false. Every test that changes enabled or
 * timeout restores them in finally, to true and 5, so later tests start from those values.
 */
package com.obrerio.servlet.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrerio.service.DWSDataServer;
import com.obrerio.service.TestServer;
import com.obrerio.util.HexDesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

public class ExcelAccessTest {

	@Before
	public void start() throws Exception {
		TestServer.start();
	}

	// A workbook in the server's workbook folder with one sheet, A1 = "orig"
	static File book(File folder, String name, String sheet) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		// The first row's first cell is A1. The tests that expect "orig" rely on it being the only
		// content.
		wb.createSheet(sheet).createRow(0).createCell(0).setCellValue(new HSSFRichTextString("orig"));
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		wb.write(out);
		out.close();
		return file;
	}

	// Reads the first sheet, waiting for the file to be written
	static HSSFSheet read(File file) throws Exception {
		// Up to 102 attempts, 50 ms apart (about five seconds). A missing or half-written file
		// fails to open or parse, and only the last failure is thrown.
		for (int i = 0; ; i++) {
			try {
				FileInputStream in = new FileInputStream(file);
				try {
					return new HSSFWorkbook(in).getSheetAt(0);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				if (i > 100) throw e;
				Thread.sleep(50);
			}
		}
	}

	static HSSFCell cell(HSSFSheet sheet, int row, int col) {
		return sheet.getRow(row).getCell(col);
	}

	// Waits until the worker has taken all its work and closed the workbook
	static void waitForClose(File file) throws Exception {
		for (int i = 0; i < 200; i++) {
			// The worker is read fresh on each pass because tests can swap it.
			ExcelBatchWriter w = ExcelAccessServlet.worker;
			// Returns only when, within one pass, both queues come back empty and the book's
			// absolute path is gone from the map. 200 passes of 25 ms give about five seconds
			// before the AssertionError.
			if (w.takeCellWrites(false).isEmpty() && w.takeCommands(false).isEmpty()
					&& !ExcelAccessServlet.getWorkbookMap().containsKey(file.getAbsolutePath())) return;
			Thread.sleep(25);
		}
		throw new AssertionError(file + " still open");
	}

	static HashSet pairs(String answer) {
		// Read answers are name=value pairs, each followed by &. The set ignores their order, and
		// split drops the empty piece after the last &.
		return new HashSet(Arrays.asList(answer.split("&")));
	}

	@Test
	public void writesCellsInEveryFormAndSavesACopy() throws Exception {
		book(TestServer.BOOKS, "write.xls", "Data");
		File copy = new File(TestServer.BOOKS, "writecopy.xls");
		copy.delete();
		// One request mixes the write forms. I__ is given with file, sheet and cell, with sheet
		// and cell, and with the cell alone. IROW__ fills across from A2, ICOL__ fills down from
		// E1, and ITABLE__ fills a block from A4. SAVE__FILE then saves a copy in the workbook
		// folder.
		String[] r = TestServer.post("/ExcelAccess", "EXCEL_FILENAME", "write.xls", "EXCEL_SHEETNAME", "Data",
				"I__write.xls__Data__A__1", "alpha", "I__Data__B__1", "2.5", "I__C__1", "'007",
				"IROW__A__2", "x,\"a,b\",\"c\",3", "ICOL__E__1", "1,2", "ITABLE__A__4", "p,q\nr,s",
				"SAVE__FILE", "writecopy.xls");
		assertEquals("200", r[0]);
		HSSFSheet s = read(copy);
		assertEquals("alpha", cell(s, 0, 0).getRichStringCellValue().getString());
		assertEquals(2.5, cell(s, 0, 1).getNumericCellValue(), 0);
		// A leading apostrophe stores the rest as text, so the zeros stay.
		assertEquals("007", cell(s, 0, 2).getRichStringCellValue().getString());
		assertEquals("x", cell(s, 1, 0).getRichStringCellValue().getString());
		// IROW keeps a quoted field whole, comma included, but the quotes themselves stay in the
		// cell.
		assertEquals("\"a,b\"", cell(s, 1, 1).getRichStringCellValue().getString());
		assertEquals("\"c\"", cell(s, 1, 2).getRichStringCellValue().getString());
		assertEquals(3, cell(s, 1, 3).getNumericCellValue(), 0);
		assertEquals(2, cell(s, 1, 4).getNumericCellValue(), 0);
		assertEquals("s", cell(s, 4, 1).getRichStringCellValue().getString());
	}

	@Test
	public void readsTextNumbersAndFormulasWrittenInTheSameRequest() throws Exception {
		book(TestServer.BOOKS, "read.xls", "Data");
		String[] r = TestServer.post("/ExcelAccess", "EXCEL_FILENAME", "read.xls", "EXCEL_SHEETNAME", "Data",
				"I__A__2", "hello", "I__B__2", "3", "I__C__2", "4", "I__D__2", "=B2*C2",
				"O__A__2", "greeting", "O__B__2", "count", "O__D__2", "product");
		// D2's formula sees B2 and C2 written in the same request and answers 12. The number 3
		// comes back as 3, not 3.0.
		assertEquals(new HashSet(Arrays.asList("greeting=hello", "count=3", "product=12")), pairs(r[1]));
	}

	@Test
	public void readsVerticalAndHorizontalTables() throws Exception {
		book(TestServer.BOOKS, "table.xls", "Data");
		String[] r = TestServer.post("/ExcelAccess", "EXCEL_FILENAME", "table.xls", "EXCEL_SHEETNAME", "Data",
				"ITABLE__A__1", "n1,5\nn<2>,6", "ITABLE__D__1", "h1,h2\n7,8",
				"OTABLE__V2__item", "A__1__name,qty__FMT", "OTABLE__H2__col", "D__1__name,qty");
		String xml = r[1];
		assertTrue(xml, xml.startsWith("<data>\n") && xml.endsWith("</data>\n"));
		assertTrue(xml, xml.contains("<item>\n\t<name>n1</name>\n\t<qty>5</qty>\n</item>\n"
				+ "<item>\n\t<name>n&lt;2&gt;</name>\n\t<qty>6</qty>\n</item>\n"));
		assertTrue(xml, xml.contains("<col>\n\t<name>h1</name>\n\t<qty>7.0</qty>\n</col>\n"
				+ "<col>\n\t<name>h2</name>\n\t<qty>8.0</qty>\n</col>\n"));
	}

	@Test
	public void closesUnsavedSavesOnCloseAndSavesWhenIdle() throws Exception {
		File file = book(TestServer.BOOKS, "close.xls", "Data");
		String[] base = {"EXCEL_FILENAME", "close.xls", "EXCEL_SHEETNAME", "Data"};
		// CLOSE drops the unsaved A1 write, so the file on disk still holds "orig".
		TestServer.post("/ExcelAccess", base[0], base[1], base[2], base[3], "I__A__1", "dropped", "CLOSE__FILE", "CLOSE");
		waitForClose(file);
		assertEquals("orig", cell(read(file), 0, 0).getRichStringCellValue().getString());

		// SAVE writes the book before it is closed.
		TestServer.post("/ExcelAccess", base[0], base[1], base[2], base[3], "I__A__1", "saved", "CLOSE__FILE", "SAVE");
		waitForClose(file);
		assertEquals("saved", cell(read(file), 0, 0).getRichStringCellValue().getString());

		// SAVE__ONCLOSE with an empty value leaves the write unsaved for now: 200 ms later the
		// file still holds "saved".
		TestServer.post("/ExcelAccess", base[0], base[1], base[2], base[3], "I__A__1", "later", "SAVE__ONCLOSE", "");
		Thread.sleep(200);
		assertEquals("saved", cell(read(file), 0, 0).getRichStringCellValue().getString());
		// The test expects the worker, once woken by the interrupt while timeout is 0, to save the
		// pending write and close the book.
		ExcelAccessServlet.timeout = 0;
		try {
			ExcelAccessServlet.worker.interrupt();
			waitForClose(file);
		} finally {
			ExcelAccessServlet.timeout = 5;
		}
		assertEquals("later", cell(read(file), 0, 0).getRichStringCellValue().getString());
	}

	@Test
	public void fallsBackToPoiForWritesReadsTablesAndSaves() throws Exception {
		book(TestServer.BOOKS, "poi.xls", "Data");
		File copy = new File(TestServer.BOOKS, "poicopy.xls");
		copy.delete();
		// enabled stays false for this whole test; finally turns it back on.
		ExcelAccessServlet.enabled = false;
		try {
			String[] r = TestServer.post("/ExcelAccess", "EXCEL_FILENAME", "poi.xls", "EXCEL_SHEETNAME", "Data",
					"I__A__2", "<poi>", "I__B__2", "3", "I__C__2", "=B2&\"x\"",
					"O__A__2", "text", "O__C__2", "joined");
			assertEquals(new HashSet(Arrays.asList("text=<poi>", "joined=3x")), pairs(r[1]));
			r = TestServer.post("/ExcelAccess", "EXCEL_FILENAME", "poi.xls", "EXCEL_SHEETNAME", "Data",
					"OTABLE__V1__row", "A__2__a,b", "SAVE__FILE", "poicopy.xls");
			// The single record starts at A2: field a is A2 and field b is B2.
			assertEquals("<data>\n<row>\n\t<a>&lt;poi&gt;</a>\n\t<b>3</b>\n</row>\n</data>\n", r[1]);
				// The copy, saved by the second request, carries the A2 write made by the first
				// request.
				assertEquals("<poi>", cell(read(copy), 1, 0).getRichStringCellValue().getString());
		} finally {
			ExcelAccessServlet.enabled = true;
		}
	}

	@Test
	public void aMissingSheetGetsAnEmptyAnswerAndTheWorkerGoesOn() throws Exception {
		book(TestServer.BOOKS, "sheet.xls", "Data");
		for (int poi = 0; poi < 2; poi++) {
			ExcelAccessServlet.enabled = poi == 0;
			try {
				// A sheet that isn't in the book gives an empty answer, and a read of the real
				// sheet right after still answers. Both are tried with enabled true and then
				// false.
				assertEquals("", TestServer.post("/ExcelAccess", "EXCEL_FILENAME", "sheet.xls",
						"O__Nope__A__1", "x")[1]);
				assertEquals("x=orig&", TestServer.post("/ExcelAccess", "EXCEL_FILENAME", "sheet.xls",
						"O__Data__A__1", "x")[1]);
			} finally {
				ExcelAccessServlet.enabled = true;
			}
		}
	}

	@Test
	public void aFailingWriteLeavesTheOthersOfItsBatch() throws Exception {
		for (int poi = 0; poi < 2; poi++) {
			File file = book(TestServer.BOOKS, "lost" + poi + ".xls", "Data");
			File copy = new File(TestServer.BOOKS, "lostcopy" + poi + ".xls");
			copy.delete();
			ExcelAccessServlet.enabled = poi == 0;
			try {
				// in the worker's queue the missing sheet's write comes before E1's
				TestServer.post("/ExcelAccess", "EXCEL_FILENAME", file.getName(), "EXCEL_SHEETNAME", "Data",
						"I__Nope__A__1", "lost", "IROW__A__1", "a,b,c,d,e", "SAVE__FILE", copy.getName());
				// E1 holds the last of a to e, so the failed write didn't stop the rest of the
				// batch or the save.
				assertEquals("e", cell(read(copy), 0, 4).getRichStringCellValue().getString());
			} finally {
				ExcelAccessServlet.enabled = true;
			}
		}
	}

	@Test
	public void poiReadsBooleansAndErrorsAndEvaluatesInTheWorkbookWritten() throws Exception {
		File odd = new File(TestServer.BOOKS, "odd.xls");
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFRow row = wb.createSheet("Data").createRow(0);
		row.createCell((short) 0).setCellValue(true);
		row.createCell((short) 1).setCellErrorValue((byte) 7);
		FileOutputStream out = new FileOutputStream(odd);
		wb.write(out);
		out.close();
		book(TestServer.BOOKS, "other.xls", "Data");
		ExcelAccessServlet.enabled = false;
		try {
			assertEquals(new HashSet(Arrays.asList("a=true", "b=#DIV/0!")), pairs(TestServer.post("/ExcelAccess",
					"EXCEL_FILENAME", "odd.xls", "EXCEL_SHEETNAME", "Data", "O__A__1", "a", "O__B__1", "b")[1]));
			// other.xls is read after odd.xls, and =B2*2 must use the B2 written into other.xls,
			// giving 20.0.
			assertEquals("d=20.0&", TestServer.post("/ExcelAccess", "EXCEL_FILENAME", "other.xls", "EXCEL_SHEETNAME", "Data",
					"I__B__2", "10", "I__D__2", "=B2*2", "O__D__2", "d")[1]);
		} finally {
			ExcelAccessServlet.enabled = true;
		}
	}

	@Test
	public void aDeferredCopyIsSavedInTheWorkbookFolder() throws Exception {
		for (int poi = 0; poi < 2; poi++) {
			File file = book(TestServer.BOOKS, "defer" + poi + ".xls", "Data");
			File copy = new File(TestServer.BOOKS, "defercopy" + poi + ".xls");
			copy.delete();
			ExcelAccessServlet.enabled = poi == 0;
			try {
				TestServer.post("/ExcelAccess", "EXCEL_FILENAME", file.getName(), "EXCEL_SHEETNAME", "Data",
						"I__A__1", "later", "SAVE__ONCLOSE", copy.getName());
				ExcelAccessServlet.timeout = 0;
				// Keeps waking the worker, up to 100 times 50 ms apart, until the copy has bytes.
				// File.length is 0 while the file doesn't exist.
				for (int i = 0; i < 100 && copy.length() == 0; i++) {
					ExcelAccessServlet.worker.interrupt();
					Thread.sleep(50);
				}
			} finally {
				ExcelAccessServlet.enabled = true;
				ExcelAccessServlet.timeout = 5;
			}
			// The copy is found in BOOKS although only its name was sent.
			assertEquals("later", cell(read(copy), 0, 0).getRichStringCellValue().getString());
		}
	}

	// Holds the requests' work back until all of it is queued, then hands it to a worker at once
	static void inOneBatch(Runnable requests, int reads) throws Exception {
		// Installs a new worker that hasn't been started, so the requests can only queue their
		// work. finally stops it and puts the running worker back whatever happens.
		ExcelBatchWriter running = ExcelAccessServlet.worker;
		ExcelBatchWriter paused = new ExcelBatchWriter(DWSDataServer.excelAccessServlet);
		ExcelAccessServlet.worker = paused;
		try {
			requests.run();
			// Waits up to 40 × 25 ms until the given number of range reads are queued. With reads
			// at 0 the loop ends at once.
			for (int i = 0; i < 40 && paused.takeRangeReads(false).size() < reads; i++) Thread.sleep(25);
			// Starting the worker and then interrupting it lets it find the whole queue in one
			// pass.
			paused.start();
			paused.interrupt();
			// Allows half a second for the batch to finish before the worker is stopped. The
			// checks made afterwards depend on that.
			Thread.sleep(500);
		} finally {
			paused.setStopped(true);
			paused.interrupt();
			ExcelAccessServlet.worker = running;
		}
	}

	@Test
	public void concurrentReadsEachGetTheirOwnAnswer() throws Exception {
		book(TestServer.BOOKS, "one.xls", "Data");
		book(TestServer.BOOKS, "two.xls", "Data");
		final String[] names = {"one", "two"};
		final String[] answers = new String[2];
		final Thread[] clients = new Thread[2];
		inOneBatch(new Runnable() {
			public void run() {
				for (int i = 0; i < 2; i++) {
					final int n = i;
					clients[n] = new Thread() {
						public void run() {
							try {
								// Each client thread blocks on its own POST, and each must receive
								// the answer for its own book.
								answers[n] = TestServer.post("/ExcelAccess", "EXCEL_FILENAME", names[n] + ".xls",
										"EXCEL_SHEETNAME", "Data", "O__A__1", names[n])[1];
							} catch (Exception e) {
								answers[n] = e.toString();
							}
						}
					};
					clients[n].start();
				}
			}
		}, 2);
		// The clients must finish before their answers are compared.
		for (int i = 0; i < 2; i++) clients[i].join();
		assertEquals("one=orig&", answers[0]);
		assertEquals("two=orig&", answers[1]);
	}

	@Test
	public void aFailingSaveLeavesTheOtherCommandsOfItsBatch() throws Exception {
		book(TestServer.BOOKS, "savea.xls", "Data");
		book(TestServer.BOOKS, "saveb.xls", "Data");
		// the command queued for the file taken first fails: its copy's folder is missing
		Hashtable order = new Hashtable();
		order.put("savea.xls", "");
		order.put("saveb.xls", "");
		// Hashtable keys come out in hash order, not insertion order. This finds which name comes
		// first, and the failing save is sent for that name.
		final String first = (String) order.keys().nextElement();
		final String second = first.equals("savea.xls") ? "saveb.xls" : "savea.xls";
		final File copy = new File(TestServer.BOOKS, "savecopy.xls");
		copy.delete();
		ExcelAccessServlet.enabled = false;
		try {
			inOneBatch(new Runnable() {
				public void run() {
					try {
						TestServer.post("/ExcelAccess", "EXCEL_FILENAME", first, "EXCEL_SHEETNAME", "Data", "I__A__1", "x",
								"SAVE__FILE", new File(TestServer.BOOKS, "missing/copy.xls").getAbsolutePath());
						TestServer.post("/ExcelAccess", "EXCEL_FILENAME", second, "EXCEL_SHEETNAME", "Data", "I__A__1", "saved",
								"SAVE__FILE", copy.getName());
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}, 0);
		} finally {
			ExcelAccessServlet.enabled = true;
		}
		assertEquals("saved", cell(read(copy), 0, 0).getRichStringCellValue().getString());
	}

	@Test
	public void columnsAreReadAsLettersOrNumbers() {
		// Letters count in base 26 from A = 1, so AZ is 1 × 26 + 26 = 52. Digits give their own
		// number, and "" and the mixed "1A" give 0. All three parsers must agree on every case.
		String[] names = {"A", "Z", "AA", "AZ", "7", "", "1A"};
		int[] numbers = {1, 26, 27, 52, 7, 0, 0};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], numbers[i], ExcelAccessServlet.parseColumn(names[i]));
			assertEquals(names[i], numbers[i], MSProjectServlet.toColumnNumber(names[i]));
			assertEquals(names[i], numbers[i], HexDesUtil.spreadsheetColumnIndex(names[i]));
		}
	}

	@Test
	public void whileUnlicensedOnlyLocalClientsAreServedEvenIfTrusted() throws Exception {
		File trusted = new File(TestServer.BASE, "TrustedHostIPs.txt");
		FileWriter w = new FileWriter(trusted);
		w.write("127.0.0.2\n");
		w.close();
		try {
			assertEquals("500", TestServer.postFrom("127.0.0.2", "/ExcelAccess")[0]);
			assertEquals("200", TestServer.postFrom("127.0.0.1", "/ExcelAccess")[0]);
		} finally {
			trusted.delete();
		}
	}

	@Test
	public void aWrongAppKeyIsRefusedWithAnEmptyAnswerAndNothingRuns() throws Exception {
		DbAccessTest.db("CMD__drop", "DROP TABLE IF EXISTS dws_refused");
		// Given an app name and key that the server doesn't accept, the answer is 200 with an
		// empty body. The count afterwards shows that the create never ran.
		String[] r = DbAccessTest.db("LICENSE__APP", "someone", "LICENSE__KEY", "0011223344556677",
				"CMD__create", "CREATE TABLE dws_refused (id INT)");
		assertEquals("200", r[0]);
		assertEquals("", r[1]);
		assertEquals("<data>\n<r>\n<n>0</n>\n</r>\n</data>\n", DbAccessTest.db("SEL_x__r",
				"SELECT COUNT(*) AS n FROM information_schema.tables WHERE table_name = 'dws_refused'")[1]);
	}
}
