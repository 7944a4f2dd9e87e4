package com.valdador.reloaded;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstrumentationPluginTest {

	private static final String SPRING_CLASS = "org/springframework/beans/factory/annotation/AutowiredAnnotationBeanPostProcessor";

	private final InstrumentationPlugin plugin = new InstrumentationPlugin();

	@Test
	public void acceptsOnlySpringsPostProcessor() {
		assertTrue(plugin.accept(SPRING_CLASS, null, null, null));
		assertFalse(plugin.accept("org/springframework/beans/factory/annotation/Other", null, null, null));
	}

	@Test
	public void returnsBytesUnchangedWhenClassCannotBeFound() {
		// spring-beans is left off this test's class path (see pom.xml)
		byte[] bytes = new byte[] { 1, 2, 3 };
		assertSame(bytes, plugin.modify(SPRING_CLASS, getClass().getClassLoader(), bytes));
	}
}
