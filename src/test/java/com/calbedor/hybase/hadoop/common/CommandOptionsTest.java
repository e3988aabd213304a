/*
 * Tests CommandOptions: option parsing, values read from @-files, and Config building from files,
 * HOCON text or dash pairs.
 */
package com.calbedor.hybase.hadoop.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.typesafe.config.Config;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CommandOptionsTest {

	@Test
	public void parsesKeyValuePairs() throws Exception {
		CommandOptions cmd = new CommandOptions(0, 10, "a", "t");
		cmd.parse(new String[] { "-a", "-b", "x", "-t" });
		// Option a takes the next argument even though it starts with a dash, and t, last on the
		// line, gets an empty value.
		assertEquals("-b|", cmd.getOpt("a") + "|" + cmd.getOpt("t"));
		assertFalse(cmd.hasOpt("b") || cmd.hasOpt("x"));
		// The default applies only to an absent option; t is present, so its empty value wins.
		assertEquals("|def", cmd.getOpt("t", "def") + "|" + cmd.getOpt("none", "def"));
		try {
			new CommandOptions(0, 10, "c", "d", "e").parse(new String[] { "-c", "1", "-e", "2" });
			fail();
		} catch (Exception e) {
			// A declared option left out of the arguments fails with a message naming it.
			assertEquals("d required", e.getMessage());
		}
	}

	@Test
	public void readsValuesFromFiles() throws Exception {
		File file = new File(Records.dir("options"), "value.txt");
		Files.write(file.toPath(), "中文\nline2\n".getBytes("GB18030"));
		// The @ prefix reads the file as GB18030 and joins its lines with nothing between them;
		// the trailing newline adds nothing.
		assertEquals("中文line2", CommandOptions.fromFile("@" + file.getPath()));
		assertEquals("plain", CommandOptions.fromFile("plain"));
		try {
			CommandOptions.fromFile("@" + file.getPath() + ".missing");
			fail();
		} catch (Exception e) {
			assertEquals("Read file failed!", e.getMessage());
		}
	}

	@Test
	public void parsesConfigs() throws Exception {
		File file = new File(Records.dir("config"), "app.conf");
		Files.write(file.toPath(), "a { b = 1 }".getBytes());
		assertEquals(true, CommandOptions.parseConfig(new String[0]).isEmpty());
		assertEquals(1, CommandOptions.parseConfig(new String[] { file.getPath() }).getInt("a.b"));
		assertEquals("v", CommandOptions.parseConfig(new String[] { "k = v" }).getString("k"));
		Config pairs = CommandOptions.parseConfig(new String[] { "-k", "1", "-k", "2", "-f" });
		// A repeated key keeps its last value, and a dash key with nothing after it maps to an
		// empty string.
		assertEquals("2|", pairs.getString("k") + "|" + pairs.getString("f"));
	}
}
