/*
 * Tests how ReloadedConfigParser turns a valdador-reloaded.xml into directories and properties.
 * Each case is written to a temporary file and parsed from its URL through parse.
 */
package com.valdador.reloaded.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReloadedConfigParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void replacesPropertiesInEveryDirectory() throws Exception {
		// Directories nested in other elements are still found, and each ${...} is replaced
		// wherever it occurs; e.g. ${home}/lib/${home} becomes /opt/lib//opt.
		ReloadedConfig config = parse("<reloaded><properties><home>/opt</home><name>app</name></properties>"
				+ "<directory path=\"${home}/${name}/classes\"/><dirs><directory path=\"${home}/lib/${home}\"/></dirs></reloaded>");
		assertEquals(Arrays.asList("/opt/app/classes", "/opt/lib//opt"), config.getDirectories());
	}

	@Test
	public void skipsDirectoryWithoutPath() throws Exception {
		// Both the bare directory and the one with only a name are dropped, because only the path
		// attribute counts.
		ReloadedConfig config = parse("<reloaded><directory/><directory path=\"/a\"/><directory name=\"/b\"/></reloaded>");
		assertEquals(Arrays.asList("/a"), config.getDirectories());
	}

	@Test
	public void usesOnlyFirstProperties() throws Exception {
		// The second properties block is ignored entirely, including the key the first lacks, so
		// the size is 1.
		ReloadedConfig config = parse("<reloaded><properties><home>/first</home></properties>"
				+ "<properties><home>/second</home><other>/o</other></properties><directory path=\"${home}\"/></reloaded>");
		assertEquals(Arrays.asList("/first"), config.getDirectories());
		assertEquals(1, config.getProperties().size());
	}

	@Test
	public void malformedFileIsRuntimeExceptionNamingUrl() throws Exception {
		File file = folder.newFile("valdador-reloaded.xml");
		// The unclosed directory element makes this XML malformed.
		Files.write(file.toPath(), "<reloaded><directory path=\"/a\"></reloaded>".getBytes());
		URL url = file.toURI().toURL();
		try {
			ReloadedConfigParser.parseConfig(url);
			fail("malformed file parsed");
		} catch (RuntimeException e) {
			// The message is also the assertion text, so a failure shows what it said instead.
			assertTrue(e.getMessage(), e.getMessage().contains(url.toString()));
		}
	}

	private ReloadedConfig parse(String xml) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), xml.getBytes());
		return ReloadedConfigParser.parseConfig(file.toURI().toURL());
	}
}
