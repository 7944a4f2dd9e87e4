/*
 * Tests two hooks of ValdadorReloaded: turning slash-separated internal names into dotted class
 * names, and deciding per type registry whether a type is made reloadable. That decision depends
 * on whether the registry's class loader can find a valdador-reloaded.xml, and on the type's
 * package.
 */
package com.valdador.reloaded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springsource.loaded.TypeRegistry;
import org.springsource.loaded.agent.ReloadDecision;

public class ValdadorReloadedTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void asClassNameReplacesSlashes() {
		assertEquals("com.valdador.a.B", ValdadorReloaded.asClassName("com/valdador/a/B"));
		assertEquals("B", ValdadorReloaded.asClassName("B"));
		// Null comes back as null instead of throwing.
		assertNull(ValdadorReloaded.asClassName(null));
	}

	@Test
	public void reloadsOnlyValdadorTypesOfLoaderWithConfig() throws Exception {
		File withConfig = folder.newFolder();
		// The config is written at the folder's root, where a URLClassLoader over that folder can
		// find it as a resource.
		Files.write(new File(withConfig, "valdador-reloaded.xml").toPath(),
				("<reloaded><directory path=\"" + withConfig + "\"/></reloaded>").getBytes());
		ValdadorReloaded plugin = new ValdadorReloaded();

		TypeRegistry registry = TypeRegistry.getTypeRegistryFor(new URLClassLoader(new URL[] { withConfig.toURI().toURL() }));
		assertEquals(ReloadDecision.YES, plugin.shouldBeMadeReloadable(registry, "com/valdador/x/Y", null, null));
		// The plugin's own package stays NO even when a config is present.
		assertEquals(ReloadDecision.NO, plugin.shouldBeMadeReloadable(registry, "com/valdador/reloaded/x/Y", null, null));

		// A loader over an empty folder sees no config, so even a valdador type gets NO.
		TypeRegistry without = TypeRegistry.getTypeRegistryFor(new URLClassLoader(new URL[] { folder.newFolder().toURI().toURL() }));
		assertEquals(ReloadDecision.NO, plugin.shouldBeMadeReloadable(without, "com/valdador/x/Y", null, null));
	}
}
