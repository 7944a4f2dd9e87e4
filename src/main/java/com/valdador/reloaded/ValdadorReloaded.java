/*
 * Spring Loaded plugin that decides per type whether it becomes reloadable, and prints each reload
 * to standard output. Decisions go through a Reloaded built lazily for each type registry from the
 * valdador-reloaded.xml resource of that registry's class loader. A registry without that file, or
 * without a loader, gets NO for every type.
 */
package com.valdador.reloaded;

import com.valdador.reloaded.config.ReloadedConfig;
import com.valdador.reloaded.config.ReloadedConfigParser;

import java.net.URL;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

import org.springsource.loaded.IsReloadableTypePlugin;
import org.springsource.loaded.ReloadEventProcessorPlugin;
import org.springsource.loaded.TypeRegistry;
import org.springsource.loaded.agent.ReloadDecision;

/**
 * 
 * Plugin for making com.valdador classes reloadable and reporting reloads.
 *
 */
public class ValdadorReloaded implements IsReloadableTypePlugin, ReloadEventProcessorPlugin {

	/**
	 * Keyed by registry id. A null value records that the loader had no config file, so the
	 * resource is looked up only once per registry.
	 */
	private static final Map<Integer, Reloaded> reloadedConfig = new HashMap<Integer, Reloaded>();

	@Override
	public boolean shouldRerunStaticInitializer(String type, Class<?> clazz, String encodedTimestamp) {
		// Returning true asks for a type's static initializer to run again on each reload.
		return true;
	}

	@Override
	public ReloadDecision shouldBeMadeReloadable(TypeRegistry typeRegistry, String slashedTypeName,
			ProtectionDomain protectionDomain, byte[] bytes) {
		Reloaded reloaded = getReloaded(typeRegistry);
		if (reloaded != null) {
			return reloaded.isReloadable(asClassName(slashedTypeName));
		}
		return ReloadDecision.NO;
	}

	/**
	 * After successful reload
	 */
	@Override
	public void reloadEvent(String typename, Class<?> clazz, String encodedTimestamp) {
		typename += " RELOADED!!!";
		System.out.println(typename);
	}

	/**
	 * Synchronized so the check and the put on the shared HashMap happen as one step. As a result,
	 * each registry id gets at most one Reloaded and therefore one watcher. A registry whose
	 * loader is null is not stored, so it is checked again on the next call.
	 */
	private static synchronized Reloaded getReloaded(TypeRegistry typeRegistry) {
		int registryId = typeRegistry.getId();
		if (!reloadedConfig.containsKey(registryId)) {
			ClassLoader classLoader = typeRegistry.getClassLoader();

			if (classLoader != null) {
				Reloaded reloaded = null;
				ReloadedConfig config = readReloadedConfig(classLoader);
				if (config != null) {
					reloaded = new Reloaded(typeRegistry, config);
				}
				reloadedConfig.put(registryId, reloaded);
				return reloaded;
			}
		}
		return reloadedConfig.get(registryId);
	}

	private static ReloadedConfig readReloadedConfig(ClassLoader classLoader) {
		URL config = classLoader.getResource("valdador-reloaded.xml");
		if (config == null) {
			return null;
		}
		return ReloadedConfigParser.parseConfig(config);
	}

	/**
	 * Converts a slash separated type path into a dot separated class name.
	 * 
	 * @param type
	 *            path of the class
	 * @return corresponding dot separated class name
	 */
	public static String asClassName(String type) {
		// Example: "com/valdador/a/B" becomes "com.valdador.a.B". A name with no "/" comes back
		// unchanged, and null gives null.
		String os = "/";
		String ns = ".";
		if (type == null) {
			return null;
		}
		int i = 0;
		if ((i = type.indexOf(os, i)) >= 0) {
			char[] sourceArray = type.toCharArray();
			char[] nsArray = ns.toCharArray();
			int oLength = os.length();
			StringBuilder buf = new StringBuilder(sourceArray.length);
			buf.append(sourceArray, 0, i).append(nsArray);
			i += oLength;
			int j = i;
			// After the first slash, each segment up to the next slash is copied and followed by a
			// dot; j marks the start of the segment not yet copied.
			while ((i = type.indexOf(os, i)) > 0) {
				buf.append(sourceArray, j, i - j).append(nsArray);
				i += oLength;
				j = i;
			}
			buf.append(sourceArray, j, sourceArray.length - j);
			type = buf.toString();
			buf.setLength(0);
		}
		return type;

	}
}
