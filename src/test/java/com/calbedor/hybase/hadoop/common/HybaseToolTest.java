/*
 * Checks that args and help of a HybaseTool mark default to empty strings when a class sets only
 * type, name and description.
 */
package com.calbedor.hybase.hadoop.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The mark is read from the class at run time. */
public class HybaseToolTest {
	@HybaseTool(type = "export", name = "demo", description = "a marked tool")
	static class Marked {
	}

	@Test
	public void markIsReadByReflection() {
		HybaseTool tool = Marked.class.getAnnotation(HybaseTool.class);
		assertEquals("export|demo|a marked tool||", tool.type() + "|" + tool.name() + "|" + tool.description() + "|" + tool.args() + "|" + tool.help());
	}
}
