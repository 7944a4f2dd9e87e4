/*
 * Reloads known types when their class file under a watched root is modified. It maps the file
 * path to a slashed type name, looks the type up in the registry, and hands the file's bytes to
 * Spring Loaded with a time-based version tag.
 */
package com.valdador.reloaded.watch;

import com.valdador.reloaded.Reloaded;
import com.valdador.reloaded.util.IOUtils;
import com.valdador.reloaded.util.Logger;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;

import org.springsource.loaded.ReloadableType;
import org.springsource.loaded.TypeRegistry;
import org.springsource.loaded.Utils;

/**
 * 
 * Class reloader listener used for reloading class via spring loaded API from
 * compiled files.
 *
 */
public class ClassReloaderListener implements FileListener {

	private Reloaded reloaded;

	@Override
	public void init(Reloaded reloaded) {
		this.reloaded = reloaded;
	}

	@Override
	public boolean supports(Path file, WatchEvent.Kind kind) {
		return kind == StandardWatchEventKinds.ENTRY_MODIFY && file.toString().endsWith(".class");
	}

	@Override
	public void change(Path root, Path file, WatchEvent.Kind kind) throws IOException {
		TypeRegistry typeRegistry = reloaded.getTypeRegistry();
		if (typeRegistry != null) {
			// Same path-to-name mapping as in ClassLoaderListener: root "/out" and
			// "/out/com/a/B.class" give "com/a/B".
			String relative = file.toString().substring(root.toString().length() + 1);
			String slashedClassName = relative.substring(0, relative.length() - ".class".length());
			ReloadableType type = typeRegistry.getReloadableType(slashedClassName, false);

			// When the registry returns null for the name, the event is only logged.
			if (type != null) {
				Logger.info("Reloading type {} from {}", slashedClassName.replace("/", "."), file);
				byte[] bytes = IOUtils.readBytes(file);
				if (bytes != null) {
					// The version tag comes from the current time, not from the file's
					// modification time.
					String tag = Utils.encode(System.currentTimeMillis());
					type.loadNewVersion(tag, bytes);
				}
			} else {
				Logger.info("Type {} not yet loaded", slashedClassName.replace("/", "."));
			}
		}
	}

}
