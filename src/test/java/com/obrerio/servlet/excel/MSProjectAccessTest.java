/*
 * Exercises /MSProjectAccess against the IDispatch stub, where a project is a text file with one
 * task name per line, here Design, Build and Ship. Requests only queue work for an
 * MsProjectMonitor thread. waitUntil therefore polls MSProjectServlet's project map, keyed by
 * absolute path, up to 200 times 25 ms apart, before asserting the state it wants. open posts the
 * file name, then a write to Tasks A1, then any extra pairs.
 */
package com.obrerio.servlet.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obrerio.service.TestServer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class MSProjectAccessTest {

	@Before
	public void start() throws Exception {
		TestServer.start();
	}

	static void waitUntil(boolean open, File project) throws Exception {
		// The loop stops as soon as the map agrees. The assert after it then fails only if it
		// never did.
		for (int i = 0; i < 200 && MSProjectServlet.getProjectMap().containsKey(project.getAbsolutePath()) != open; i++) {
			Thread.sleep(25);
		}
		assertEquals(open, MSProjectServlet.getProjectMap().containsKey(project.getAbsolutePath()));
	}

	// A project of three tasks in the server's parent path
	static File plan(File folder, String name) throws Exception {
		File project = new File(folder, name);
		FileWriter w = new FileWriter(project);
		w.write("Design\nBuild\nShip\n");
		w.close();
		return project;
	}

	static String[] open(String name, String... more) throws Exception {
		String[] params = new String[more.length + 4];
		params[0] = "MSPROJECT_FILENAME"; params[1] = name; params[2] = "I__Tasks__A__1"; params[3] = "x";
		System.arraycopy(more, 0, params, 4, more.length);
		return TestServer.post("/MSProjectAccess", params);
	}

	@Test
	public void opensSavesACopyAndClosesAProject() throws Exception {
		File project = plan(TestServer.BASE, "plan.txt");
		File copy = new File(TestServer.BASE, "plancopy.txt");
		File late = new File(TestServer.BASE, "planlate.txt");
		copy.delete();
		late.delete();

		assertEquals("200", open("plan.txt")[0]);
		waitUntil(true, project);
		TestServer.post("/MSProjectAccess", "MSPROJECT_FILENAME", "plan.txt", "SAVE__FILE", "plancopy.txt");
		// Waits up to five seconds for the copy to have bytes, then compares it with the task
		// lines exactly.
		for (int i = 0; i < 200 && copy.length() == 0; i++) Thread.sleep(25);
		assertEquals("Design\nBuild\nShip\n", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

		TestServer.post("/MSProjectAccess", "MSPROJECT_FILENAME", "plan.txt", "CLOSE__FILE", "CLOSE");
		waitUntil(false, project);
		// A save sent after the close must not write the file, even after half a second.
		TestServer.post("/MSProjectAccess", "MSPROJECT_FILENAME", "plan.txt", "SAVE__FILE", "planlate.txt");
		Thread.sleep(500);
		assertFalse(late.exists());
	}

	@Test
	public void anIdleProjectIsSavedToItsCopyInTheParentPathAndClosed() throws Exception {
		File project = plan(TestServer.BASE, "idle.txt");
		File copy = new File(TestServer.BASE, "idlecopy.txt");
		copy.delete();
		open("idle.txt", "SAVE__ONCLOSE", "idlecopy.txt");
		waitUntil(true, project);
		int limit = MSProjectServlet.timeout;
		// With timeout 0, the project counts as idle when the monitor next wakes. finally restores
		// the earlier value.
		MSProjectServlet.timeout = 0;
		try {
			for (int i = 0; i < 200 && MSProjectServlet.getProjectMap().containsKey(project.getAbsolutePath()); i++) {
				// wakes the worker as its minute does
				for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof MsProjectMonitor) t.interrupt();
				Thread.sleep(25);
			}
			waitUntil(false, project);
		} finally {
			MSProjectServlet.timeout = limit;
		}
		assertEquals("Design\nBuild\nShip\n", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
	}

	@Test
	public void filesOutsideTheParentPathAreRefused() throws Exception {
		File outside = plan(TestServer.BASE.getCanonicalFile().getParentFile(), "outside.txt");
		// From the working directory, ../../ reaches the folder above BASE, so the open answers
		// 500 and nothing enters the map.
		assertEquals("500", open("../../outside.txt")[0]);
		Thread.sleep(200);
		assertFalse(MSProjectServlet.getProjectMap().containsKey(new File("../../outside.txt").getAbsolutePath()));

		plan(TestServer.BASE, "inside.txt");
		File copy = new File(outside.getParentFile(), "outsidecopy.txt");
		copy.delete();
		// A copy path outside BASE makes the request answer 500, and no copy appears.
		assertEquals("500", open("inside.txt", "SAVE__FILE", copy.getAbsolutePath())[0]);
		Thread.sleep(500);
		assertFalse(copy.exists());
	}

	@Test
	public void aFailingCommandLeavesTheRestOfItsBatch() throws Exception {
		File a = plan(TestServer.BASE, "batcha.txt");
		File b = plan(TestServer.BASE, "batchb.txt");
		open("batcha.txt");
		open("batchb.txt");
		waitUntil(true, a);
		waitUntil(true, b);
		// A second monitor built with null. The test fills the table that
		// takePendingCommands(false) returns before starting it, relying on that table being the
		// one the monitor works from.
		MsProjectMonitor monitor = new MsProjectMonitor(null);
		Hashtable commands = monitor.takePendingCommands(false);
		commands.put(a.getAbsolutePath(), "CLOSE");
		commands.put(b.getAbsolutePath(), "CLOSE");
		// the command taken first fails: its copy would be a folder
		String first = (String) commands.keys().nextElement();
		commands.put(first, "SAVE," + TestServer.BASE.getAbsolutePath());
		monitor.start();
		try {
			monitor.interrupt();
			// Only the other project is checked: its CLOSE must still take it out of the map
			// although the first command failed.
			waitUntil(false, first.equals(a.getAbsolutePath()) ? b : a);
		} finally {
			// Stops the extra monitor so it doesn't outlive the test.
			monitor.setStopRequested(true);
			monitor.interrupt();
		}
	}
}
