/*
 * Tests Logger.log by swapping System.out for a buffer during the call and checking the printed
 * text.
 */
package com.valdador.reloaded.util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoggerTest {

	@Test
	public void fillsPlaceholdersLeftToRightAndKeepsLeftovers() {
		String out = log("a {} b {} c {}", "1", "$2");
		// Parameters fill placeholders in order; the third {} has no parameter and stays as is,
		// and the $ in a value is copied literally.
		assertTrue(out, out.contains(" ValdadorReloaded INFO:a 1 b $2 c {}"));
	}

	@Test
	public void appendsTraceOfTrailingThrowable() {
		// A trailing Throwable fills no placeholder: its message follows "caused by:" and its
		// stack trace is printed after the line.
		String out = log("failed {}", "job", new IllegalStateException("boom"));
		assertTrue(out, out.contains("INFO:failed job caused by:boom"));
		assertTrue(out, out.contains("java.lang.IllegalStateException: boom"));
		assertTrue(out, out.contains("at " + LoggerTest.class.getName()));
	}

	private static String log(String message, Object... params) {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Logger.log(Logger.Level.INFO, message, params);
		} finally {
			// Restored in finally, so a throwing log call does not leave later tests writing into
			// the buffer.
			System.setOut(original);
		}
		return out.toString();
	}
}
