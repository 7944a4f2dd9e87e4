/*
 * Pairs one type registry with its parsed config, and constructing it starts a file watcher for
 * the configured directories. It also decides which type names may be made reloadable.
 */
package com.valdador.reloaded;

import com.valdador.reloaded.config.ReloadedConfig;
import com.valdador.reloaded.watch.FileSystemWatcher;

import java.lang.ref.WeakReference;

import org.springsource.loaded.TypeRegistry;
import org.springsource.loaded.agent.ReloadDecision;

public class Reloaded {

	/**
	 * Weak so this object does not keep the registry, or its class loader, alive; once the
	 * registry is collected, the getters return null.
	 */
	private final WeakReference<TypeRegistry> typeRegistryRef;

	private final ReloadedConfig config;

	public Reloaded(TypeRegistry typeRegistry, ReloadedConfig config) {
		this.config = config;
		this.typeRegistryRef = new WeakReference<TypeRegistry>(typeRegistry);
		init();
	}

	private void init() {
		FileSystemWatcher.registerWatcher(this);
	}

	public TypeRegistry getTypeRegistry() {
		return this.typeRegistryRef.get();
	}

	/**
	 * Gets TypeRegistry classloader associated with this configuration
	 */
	public ClassLoader getClassLoader() {
		TypeRegistry registry = this.typeRegistryRef.get();
		return registry != null ? registry.getClassLoader() : null;
	}

	public ReloadDecision isReloadable(String typeName) {
		// Every com.valdador type is reloadable except those in this agent's own package.
		if (typeName.startsWith("com.valdador") && !typeName.startsWith("com.valdador.reloaded")) {
			return ReloadDecision.YES;
		}
		return ReloadDecision.NO;
	}

	public ReloadedConfig getConfig() {
		return config;
	}
	
	@Override
	public String toString() {
		return "[" + typeRegistryRef.get() + "]";
	}
}
