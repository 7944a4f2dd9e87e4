package com.valdador.reloaded.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 
 * Simple file utilities for project classes.
 *
 */
public abstract class IOUtils {

	/**
	 * Reads all bytes of the file.
	 * Throws IOException if the file cannot be read.
	 */
	public static byte[] readBytes(Path file) throws IOException {
		return Files.readAllBytes(file);
	}

}
