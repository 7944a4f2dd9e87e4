/*
 * Watches each configured directory tree for one Reloaded and passes file events to the
 * class-loading and class-reloading listeners. Construction registers every existing subdirectory
 * and initialises the listeners. registerWatcher runs the watcher on a daemon thread and adds a
 * shutdown hook to stop it. The run loop blocks on the service, resolves each event against its
 * key's directory, registers new directories, and offers every other event to each listener.
 */
package com.valdador.reloaded.watch;

import com.valdador.reloaded.Reloaded;
import com.valdador.reloaded.util.Logger;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * File system watcher that registers new folders and detects changes
 * that are listened by file based listeners.
 *
 */
public class FileSystemWatcher implements Runnable {

	private boolean running;

	private WatchService watchService;

	private Reloaded reloaded;

	/**
	 * Maps each key to its directory and to the configured root above it; listeners need the root
	 * to turn a path into a class name.
	 */
	private Map<WatchKey, PathHolder> watchKeys = new HashMap<WatchKey, PathHolder>();

	/**
	 * Every event is offered to both listeners; the first takes creations, the second
	 * modifications of .class files.
	 */
	private FileListener[] listeners = new FileListener[] { new ClassLoaderListener(),
			new ClassReloaderListener() };

	/**
	 * Registers watched directories
	 */
	private FileSystemWatcher(Reloaded reloaded) throws Exception {
		this.reloaded = reloaded;
		this.watchService = FileSystems.getDefault().newWatchService();

		for (String directory : reloaded.getConfig().getDirectories()) {
			Path root = FileSystems.getDefault().getPath(directory);
			watchDirectory(root, root);
		}

		// init listeners
		for (FileListener listener : listeners) {
			listener.init(this.reloaded);
		}
		this.running = true;
	}

	/**
	 * Register new watcher in watcher thread
	 */
	public static void registerWatcher(Reloaded reloaded) {
		try {
			Logger.info("Registering reloaded " + reloaded + " watcher");
			final FileSystemWatcher watcher = new FileSystemWatcher(reloaded);
			// listen for file changes
			final Thread watcherThread = new Thread(watcher);
			watcherThread.setName("ReloadedWatcherThread-" + reloaded);
			watcherThread.setDaemon(true);
			watcherThread.start();

			// watcher closes on shutdown
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					Logger.info("Shutting down watcher thread {}", watcherThread);
					watcher.close();
					// wake the watcher thread blocked on take()
					watcherThread.interrupt();
					try {
						// join waits until run has returned, so shutdown does not complete
						// mid-event.
						watcherThread.join();
					} catch (InterruptedException e) {
						Logger.info("Waiting for watcher to close interrupted");
					}
				}
			});
		} catch (Exception e) {
			// Failures such as a WatchService that cannot be created, or listener init throwing,
			// are logged, and no thread is started.
			Logger.error("", e);
		}
	}

	/**
	 * Walks through all subfolders and registers watch service under the given root
	 */
	private void watchDirectory(Path start, final Path root) {
		try {
			Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
					WatchKey key = dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
							StandardWatchEventKinds.ENTRY_MODIFY);
					// map watched path dir to real
					watchKeys.put(key, new PathHolder(dir, root));
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			Logger.error("Could not watch directory: " + start, e);
		}
	}

	/**
	 * Stops this watcher
	 */
	public void close() {
		// Only clears the flag; a thread blocked in take waits until it is interrupted or an event
		// arrives.
		this.running = false;
	}

	/**
	 * Listens for file changes and calls listeners
	 */
	@Override
	public void run() {
		while (running) {
			WatchKey key;
			try {
				key = watchService.take();
			} catch (InterruptedException e) {
				close();
				return;
			}

			PathHolder pathHolder = watchKeys.get(key);
			for (WatchEvent<?> event : key.pollEvents()) {
				try {
					WatchEvent.Kind<?> kind = event.kind();
					// The context is a name relative to the key's directory, e.g. "B.class" under
					// "/out/com/a" gives "/out/com/a/B.class".
					@SuppressWarnings("unchecked")
					// should return path
					Path entry = pathHolder.path.resolve(((WatchEvent<Path>) event).context());

					// add new directories to listening, under the root of their parent
					if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
						if (Files.isDirectory(entry)) {
							// A new subdirectory keeps the root of its parent, so class names stay
							// relative to the configured directory.
							watchDirectory(entry, pathHolder.rootPath);
							continue;
						}
					}

					for (FileListener listener : listeners) {
						if (listener.supports(entry, kind)) {
							try {
								Logger.info("Invoking listener [{}] with event: {}", listener, event);
								listener.change(pathHolder.rootPath, entry, kind);
							} catch (Exception e) {
								Logger.error("Listener [{}] invoke exception", listener, e);
							}
						}
					}
				} catch (Exception e) {
					Logger.error("Event [" + event + "] processing exception", e);
				}
			}

			// reset re-arms the key; once it is invalid, for example after its directory is
			// deleted, the key is dropped from the map.
			boolean valid = key.reset();
			if (!valid) {
				watchKeys.remove(key);
			}
		}
	}

	private static class PathHolder {

		Path path;

		Path rootPath;

		public PathHolder(Path path, Path rootPath) {
			super();
			this.path = path;
			this.rootPath = rootPath;
		}

	}

}
