/*
 * Handles class files newly created under a watched root. It adds that root as a URL to the
 * registry's class loader through reflection, loads the class by name, and fires a reload event
 * for it. It acts only when that loader is a URLClassLoader.
 */
package com.valdador.reloaded.watch;

import com.valdador.reloaded.Reloaded;
import com.valdador.reloaded.util.Logger;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;

import org.springsource.loaded.ReloadableType;
import org.springsource.loaded.TypeRegistry;
import org.springsource.loaded.Utils;

/**
 * 
 * Listener used for adding new directories to TypeRegistry classloader with
 * compiled classes that needs to be hot swapped.
 *
 */
public class ClassLoaderListener implements FileListener {

	private Reloaded reloaded;

	private Method method;

	@Override
	public void init(Reloaded reloaded) {
		this.reloaded = reloaded;
		try {
			// addURL is protected, so it is looked up once here and opened with setAccessible; if
			// either step fails, init throws IllegalStateException.
			this.method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			this.method.setAccessible(true);
		} catch (Exception e) {
			throw new IllegalStateException("[addURL] method on URLClassLoader could not be accessed", e);
		}
	}

	@Override
	public boolean supports(Path file, WatchEvent.Kind kind) {
		return kind == StandardWatchEventKinds.ENTRY_CREATE && reloaded.getClassLoader() instanceof URLClassLoader;
	}

	@Override
	public void change(Path root, Path file, WatchEvent.Kind kind) throws Exception {
		// Example: root "/out" and file "/out/com/a/B.class" give relative "com/a/B.class", then
		// slashed "com/a/B" and dotted "com.a.B"; the +1 drops the separator after the root.
		String relative = file.toString().substring(root.toString().length() + 1);
		String slashedClassName = relative.substring(0, relative.length() - ".class".length());
		String dottedClassName = slashedClassName.replace("/", ".");
		Logger.info("Loading new type [{}] into classloader", dottedClassName);

		ClassLoader classLoader = reloaded.getClassLoader();
		// add new URL to existing URLClassLoader
		method.invoke(classLoader, root.toUri().toURL());
		// load the new class
		classLoader.loadClass(dottedClassName);

		TypeRegistry typeRegistry = reloaded.getTypeRegistry();
		if (typeRegistry != null) {
			String versionstamp = Utils.encode(file.toFile().lastModified());
			ReloadableType rtype = typeRegistry.getReloadableType(slashedClassName);
			typeRegistry.fireReloadEvent(rtype, versionstamp);
		}
	}
}
