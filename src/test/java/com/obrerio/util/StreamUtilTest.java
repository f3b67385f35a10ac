/*
 * Runs StreamUtil.main with no arguments and checks the first and last lines of the text it writes
 * to c:/test.txt. It creates the parent folder and removes any old file first.
 */
package com.obrerio.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StreamUtilTest {

	@Test
	public void mainWritesItsSampleTextToTheCDriveFolder() throws Exception {
		File out = new File("c:/test.txt");
		out.getParentFile().mkdirs();
		out.delete();
		StreamUtil.main(new String[0]);
		String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(text, text.startsWith("// You can find instructions for this file here:\n"));
		assertTrue(text, text.endsWith("STARTALLOPEN = 0 //replace 0 with 1 to show the whole tree\n"
				+ "ICONPATH = '/IMPPCM/img/' //change if the gif's folder is a subfolder, for example: 'images/'\n"
				+ "\n//****************\n// ClickSweeper"));
	}
}
