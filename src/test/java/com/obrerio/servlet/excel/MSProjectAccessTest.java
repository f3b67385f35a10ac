package com.obrerio.servlet.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obrerio.service.TestServer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class MSProjectAccessTest {

	static void waitUntil(boolean open, File project) throws Exception {
		for (int i = 0; i < 200 && MSProjectServlet.getRowCache().containsKey(project.getAbsolutePath()) != open; i++) {
			Thread.sleep(25);
		}
		assertEquals(open, MSProjectServlet.getRowCache().containsKey(project.getAbsolutePath()));
	}

	@Test
	public void opensSavesACopyAndClosesAProject() throws Exception {
		TestServer.start();
		File project = new File(TestServer.BASE, "plan.txt");
		File copy = new File(TestServer.BASE, "plancopy.txt");
		File late = new File(TestServer.BASE, "planlate.txt");
		copy.delete();
		late.delete();
		FileWriter w = new FileWriter(project);
		w.write("Design\nBuild\nShip\n");
		w.close();

		assertEquals("200", TestServer.post("/MSProjectAccess", "MSPROJECT_FILENAME", "plan.txt", "I__Tasks__A__1", "x")[0]);
		waitUntil(true, project);
		TestServer.post("/MSProjectAccess", "MSPROJECT_FILENAME", "plan.txt", "SAVE__FILE", "plancopy.txt");
		for (int i = 0; i < 200 && !copy.exists(); i++) Thread.sleep(25);
		assertEquals("Design\nBuild\nShip\n", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

		TestServer.post("/MSProjectAccess", "MSPROJECT_FILENAME", "plan.txt", "CLOSE__FILE", "CLOSE");
		waitUntil(false, project);
		TestServer.post("/MSProjectAccess", "MSPROJECT_FILENAME", "plan.txt", "SAVE__FILE", "planlate.txt");
		Thread.sleep(500);
		assertFalse(late.exists());
	}
}
