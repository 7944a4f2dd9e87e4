/*
 * Watcher callback contract: init is called once with the owning Reloaded, then change is called
 * for each event that supports accepts.
 */
package com.valdador.reloaded.watch;

import com.valdador.reloaded.Reloaded;

import java.nio.file.Path;
import java.nio.file.WatchEvent;

/**
 * Listener for file change event.
 *
 */
public interface FileListener {

	void init(Reloaded reloaded);

	boolean supports(Path file, WatchEvent.Kind kind);
	
	void change(Path root, Path file, WatchEvent.Kind kind) throws Exception;
	
}
