/*
 * Checks the update rules without Android. isNewerThan is tested on an UpdateInfo that holds the
 * server's version, and UpdateXmlFetcher reads XML through a file URI and returns null for any
 * file it cannot use.
 */
package com.obmedor.Utility.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UpdateRulesTest {
	/**
	 * Compares the server's version, set on a fresh UpdateInfo, with the installed one.
	 */
	private static boolean newer(String server, String installed) {
		UpdateInfo info = new UpdateInfo();
		info.version = server;
		return info.isNewerThan(installed);
	}

	@Test
	public void versionsCompareByNumberPartByPart() {
		assertTrue(newer("1.10", "1.9"));
		assertTrue(newer("1.0.1", "1.0"));
		assertFalse(newer("1.0", "1.0.0"));
		// Parts compare as numbers, not as text; compared as strings, "2" would sort after "10".
		assertFalse(newer("2", "10"));
		assertFalse("unreadable parts count as not newer", newer("1.beta", "1.0"));
	}

	/**
	 * Writes the XML to a temporary file so the fetcher reads it from a file: URI, with no server.
	 */
	private static UpdateInfo fetch(String xml) throws Exception {
		File file = File.createTempFile("update", ".xml");
		Files.write(file.toPath(), xml.getBytes());
		return new UpdateXmlFetcher(file.toURI().toString()).fetchUpdateInfo();
	}

	@Test
	public void fetcherReadsUpdateInfoAndRefusesBrokenFiles() throws Exception {
		UpdateInfo info = fetch("<update><updateinfo><version>2.1</version><url>http://localhost/a</url></updateinfo></update>");
		assertEquals("2.1", info.version);
		assertEquals("http://localhost/a", info.url);
		assertNull(fetch("<update><other/></update>"));
		assertNull(fetch("not xml"));
		// A file whose version comes from a DOCTYPE-declared entity yields null, not version 2.0.
		assertNull(fetch("<!DOCTYPE update [<!ENTITY x \"2.0\">]><update><updateinfo><version>&x;</version></updateinfo></update>"));
		assertNull("an unreadable file", new UpdateXmlFetcher("file:/nonexistent/update.xml").fetchUpdateInfo());
	}
}
