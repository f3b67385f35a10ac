/*
 * Checks that the started server answers a bare POST to /ExcelAccess with 200 and also serves a
 * static file written into TestServer.BASE, the folder above the working directory.
 */
package com.obrerio.service;

import static org.junit.Assert.assertEquals;

import java.io.FileWriter;
import java.io.File;

import org.junit.Test;

public class ServerTest {

	@Test
	public void servesItsServletsAndFilesFromTheWebAppBase() throws Exception {
		FileWriter w = new FileWriter(new File(TestServer.BASE, "hello.txt"));
		w.write("hello from the base");
		w.close();
		TestServer.start();
		assertEquals("200", TestServer.post("/ExcelAccess")[0]);
		String[] file = TestServer.post("/hello.txt");
		assertEquals("200", file[0]);
		assertEquals("hello from the base", file[1]);
	}
}
