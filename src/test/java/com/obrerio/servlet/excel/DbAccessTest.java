/*
 * Drives /DBAccess over HTTP against a local test database and checks status codes and the XML
 * answers. Each request carries its own connection settings: dbFrom puts the DB_URL, DB_USER and
 * DB_PASSWORD pairs ahead of the caller's pairs and posts from a chosen address, and db posts from
 * 127.0.0.1. The table and ids helpers build on db. Each test drops and recreates the tables it
 * uses, so no test reads another test's rows. The @Before start relies on TestServer.start doing
 * nothing after its first call.
 */
package com.obrerio.servlet.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrerio.service.TestServer;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;

public class DbAccessTest {
	static final String URL = "jdbc:mysql://127.0.0.1:3306/test?useSSL=false";

	@Before
	public void start() throws Exception {
		TestServer.start();
	}

	// A /DBAccess request to the test database, from the given address
	static String[] dbFrom(String from, String... params) throws Exception {
		// Six slots hold the three connection pairs, and the caller's pairs follow. The params
		// must be name/value pairs in order, since postFrom reads them two at a time.
		String[] all = new String[params.length + 6];
		all[0] = "DB_URL"; all[1] = URL; all[2] = "DB_USER"; all[3] = "root"; all[4] = "DB_PASSWORD"; all[5] = "";
		System.arraycopy(params, 0, all, 6, params.length);
		return TestServer.postFrom(from, "/DBAccess", all);
	}

	static String[] db(String... params) throws Exception {
		return dbFrom("127.0.0.1", params);
	}

	static void table(String name, String columns) throws Exception {
		// The drop comes first so that a table left by an earlier run is replaced with the given
		// columns.
		assertEquals("200", db("CMD__drop", "DROP TABLE IF EXISTS " + name)[0]);
		assertEquals("200", db("CMD__create", "CREATE TABLE " + name + " (" + columns + ")")[0]);
	}

	static String ids(String table) throws Exception {
		// Turns the row XML into a comma list. For ids 1, 2 and 3, each boundary between rows
		// becomes a comma, and the second regex strips the leading <data>, <r> and <id> and the
		// trailing </id>, </r> and </data>, leaving "1,2,3". An answer of just <data> and </data>
		// also strips to "".
		return db("SEL_ids__r", "SELECT id FROM " + table + " ORDER BY id")[1].replaceAll("</id>\n</r>\n<r>\n<id>", ",")
			.replaceAll("<data>\n(<r>\n<id>)?|(</id>\n</r>\n)?</data>\n", "");
	}

	@Test
	public void runsCommandsInsertsUpdatesAndPagedSelects() throws Exception {
		table("dws_rows", "id INT PRIMARY KEY, name VARCHAR(40), qty INT");
		// The first line of the body names the columns. A quoted field keeps its comma, so row 2
		// is stored with the name "with, comma".
		assertEquals("200", db("INS__dws_rows", "id,name,qty\n1,one,5\n2,\"with, comma\",6\n3,three,7\n4,four,8")[0]);
		assertEquals("200", db("UPD__dws_rows", "id,name,qty\n3,\"three, renamed\",70")[0]);
		// Out of the four rows, the asserts below expect exactly two <row> elements, those with
		// ids 2 and 3.
		String xml = db("SEL_page__row__2__1", "SELECT id, name, qty FROM dws_rows ORDER BY id")[1];
		assertTrue(xml, xml.startsWith("<data>\n<row>\n") && xml.endsWith("</row>\n</data>\n"));
		// Splitting on <row> gives one more piece than there are tags, hence the minus one.
		assertEquals(xml, 2, xml.split("<row>").length - 1);
		assertTrue(xml, xml.contains("<id>2</id>") && xml.contains("<name>with, comma</name>"));
		assertTrue(xml, xml.contains("<id>3</id>") && xml.contains("<name>three, renamed</name>") && xml.contains("<qty>70</qty>"));
	}

	@Test
	public void aTransactionKeepsNothingOfAFailingRequest() throws Exception {
		table("dws_tx", "id INT PRIMARY KEY");
		// The repeated id 1 fails the third row. With DB_TRANSACTION true, the rows before it are
		// undone too, so the table stays empty.
		assertEquals("500", db("DB_TRANSACTION", "true", "INS__dws_tx", "id\n1\n2\n1\n3")[0]);
		assertEquals("", ids("dws_tx"));
		// Without the flag, the same body answers 200 and keeps 1, 2 and 3, so the duplicate row
		// is passed over and the row after it is still inserted.
		assertEquals("200", db("INS__dws_tx", "id\n1\n2\n1\n3")[0]);
		assertEquals("1,2,3", ids("dws_tx"));
		assertEquals("200", db("DB_TRANSACTION", "true", "INS__dws_tx", "id\n10\n11")[0]);
		assertEquals("1,2,3,10,11", ids("dws_tx"));
	}

	@Test
	public void quotedValuesAndMarkupAreStoredAndAnsweredAsWritten() throws Exception {
		table("dws_quoted", "id INT PRIMARY KEY, name VARCHAR(40)");
		assertEquals("200", db("INS__dws_quoted", "id,name\n1,\"whole\"\n2,\"a, b, c\"\n3,<b>&amp")[0]);
		assertEquals("200", db("UPD__dws_quoted", "name,id\n\"a, b, c\",20")[0]);
		assertEquals("<data>\n<r>\n<name>whole</name>\n</r>\n<r>\n<name>&lt;b&gt;&amp;amp</name>\n</r>\n"
				+ "<r>\n<name>a, b, c</name>\n</r>\n</data>\n", db("SEL_x__r", "SELECT name FROM dws_quoted ORDER BY id")[1]);
	}

	@Test
	public void aCommandsOwnTransactionKeepsAllOrNoneOfItsRowsAndLaterCommandsCommit() throws Exception {
		table("dws_own", "id INT PRIMARY KEY");
		table("dws_later", "id INT PRIMARY KEY");
		// The __TRANSACTION suffix gives this single insert its own transaction. The repeated 5
		// undoes both 5 and 6, yet the request still answers 200.
		assertEquals("200", db("INS__dws_own__TRANSACTION", "id\n5\n5\n6")[0]);
		assertEquals("", ids("dws_own"));
		// the parameters come in hash order: the plain insert runs after the transaction
		assertEquals("200", db("INS__dws_own__TRANSACTION", "id\n1\n2", "INS__dws_later", "id\n3")[0]);
		assertEquals("1,2", ids("dws_own"));
		assertEquals("3", ids("dws_later"));
	}

	@Test
	public void oracleTypeGoesThroughTheConnectionCache() throws Exception {
		// Only the answer is checked: the SELECT must come back as one <r> row, with the column
		// alias as its tag.
		assertEquals("<data>\n<r>\n<answer>42</answer>\n</r>\n</data>\n",
				db("DB_TYPE", "oracle", "SEL_x__r", "SELECT 42 AS answer")[1]);
	}

	@Test
	public void anotherHostIsServedOnceTrustedAsAddressRangeOrPrefix() throws Exception {
		File trusted = new File(TestServer.BASE, "TrustedHostIPs.txt");
		trusted.delete();
		try {
			assertEquals("500", dbFrom("127.0.0.2", "SEL_x__r", "SELECT 1 AS one")[0]);
			// The entries are an exact address, a dash range on the last part and a * on the last
			// part. The file is rewritten before each request, so each form is tried alone, with a
			// # line that must be skipped.
			String[] entries = {"127.0.0.2", "127.0.0.1-5", "127.0.0.*"};
			for (int i = 0; i < entries.length; i++) {
				FileWriter w = new FileWriter(trusted);
				w.write("# trusted\n" + entries[i] + "\n");
				w.close();
				assertEquals(entries[i], "<data>\n<r>\n<one>1</one>\n</r>\n</data>\n", dbFrom("127.0.0.2", "SEL_x__r", "SELECT 1 AS one")[1]);
			}
			// an IPv6 address has no prefix that a "*" line would match
			FileWriter w = new FileWriter(trusted);
			w.write("*\n");
			w.close();
			assertEquals("500", dbFrom("::1", "SEL_x__r", "SELECT 1 AS one")[0]);
		} finally {
			trusted.delete();
		}
	}

	@Test
	public void malformedRequestsAndBadUrlsAreErrorsAndTheNextRequestIsServed() throws Exception {
		table("dws_bad", "id INT PRIMARY KEY, name VARCHAR(40)");
		// A header line with no data rows, and an update body holding only the id column, must
		// both answer 500.
		assertEquals("500", db("INS__dws_bad", "id,name")[0]);
		assertEquals("500", db("UPD__dws_bad", "id\n1")[0]);
		// This request bypasses the helper, so the bad DB_URL is the only connection setting sent.
		// The request after it shows that the server still serves.
		assertEquals("500", TestServer.post("/DBAccess", "DB_URL", "jdbc:nothing:here", "SEL_x__r", "SELECT 1")[0]);
		assertEquals("200", db("SEL_x__r", "SELECT 1 AS one")[0]);
	}
}
