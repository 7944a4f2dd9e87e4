/*
 * Writes timestamped log lines to standard output. It fills '{}' placeholders from the parameters
 * in order, and appends a stack trace when the last parameter is a Throwable. The single-argument
 * overloads pass an empty array so every call takes the same path.
 */
package com.valdador.reloaded.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.regex.Matcher;

/**
 * 
 * Simple logger for project logs.
 *
 */
public abstract class Logger {

	public enum Level {
		DEBUG, INFO, WARN, ERROR;
	}
	
	/**
	 * Logs message with specific log level.
	 * Replaces '{}' with provided parameters.
	 * If last parameter is throwable prints stacktrace.
	 */
	public static void log(Level level, String message, Object... params) {
		int index = 0;
        // Placeholders are filled left to right; leftover '{}' stay as text and extra parameters
        // are ignored. Example: "a {} b {}" with ("x") gives "a x b {}". A trailing Throwable
        // fills a placeholder only if one is still left.
        while (message.contains("{}") && index < params.length) {
            // quoteReplacement keeps a '$' or '\' in the parameter text from being read by
            // replaceFirst as a group reference.
            message = message.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(params[index])));
            index++;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(new Date()).append(" ValdadorReloaded ");
        builder.append(level).append(":").append(message);

        Object last = params.length > 0 ? params[params.length - 1] : null;
        if (last instanceof Throwable) {
            Throwable throwable = (Throwable) last;

            StringWriter stack = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stack));

            builder.append(" caused by:").append(throwable.getMessage()).append("\n");
            builder.append(stack.toString());
        }

        System.out.println(builder.toString());
	}
	
	public static void debug(String message) {
		debug(message, new Object[] {});
	}
	
	public static void debug(String message, Object... params) {
		log(Level.DEBUG, message, params);
	}
	
	public static void info(String message) {
		info(message, new Object[] {});
	}
	
	public static void info(String message, Object... params) {
		log(Level.INFO, message, params);
	}
	
	public static void warn(String message) {
		warn(message, new Object[] {});
	}
	
	public static void warn(String message, Object... params) {
		log(Level.WARN, message, params);
	}
	
	public static void error(String message) {
		error(message, new Object[] {});
	}
	
	public static void error(String message, Object... params) {
		log(Level.ERROR, message, params);
	}
	
}
