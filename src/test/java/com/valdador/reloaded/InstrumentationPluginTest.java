/*
 * Tests the plugin that rewrites Spring's autowiring post processor. It accepts only that class
 * name and hands back bytes it cannot parse as the same array. For a class it can parse, it yields
 * a class whose findAutowiringMetadata still returns its own result but leaves
 * injectionMetadataCache empty. Each input class is built with Javassist, and the rewritten bytes
 * are defined in a fresh loader.
 */
package com.valdador.reloaded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;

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
	public void returnsBytesUnchangedWhenTheyCannotBeRewritten() {
		byte[] bytes = new byte[] { 1, 2, 3 };
		assertSame(bytes, plugin.modify(SPRING_CLASS, getClass().getClassLoader(), bytes));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void rewritesTheSuppliedBytesOfEachLoader() throws Exception {
		// Two versions show that the bytes supplied on each call are rewritten; if the first
		// result were reused, the second pass would return "v1".
		for (String version : new String[] { "v1", "v2" }) {
			byte[] bytes = plugin.modify(SPRING_CLASS, getClass().getClassLoader(), springClass(version));
			// A new Loader is needed on each pass, because one class loader cannot define the same
			// class name twice.
			Class<?> patched = new Loader().define(bytes);
			Object processor = patched.newInstance();
			Map<String, String> cache = (Map<String, String>) patched.getField("injectionMetadataCache").get(processor);
			cache.put("bean", "metadata");
			assertEquals(version, patched.getMethod("findAutowiringMetadata").invoke(processor));
			// The entry put before the call is gone afterwards, so the rewritten method cleared
			// the cache.
			assertTrue(cache.isEmpty());
		}
	}

	/** A post processor of the given version, with the members the plugin rewrites. */
	private static byte[] springClass(String version) throws Exception {
		// ClassPool(true) adds the system class path, so the java.util types in the field and
		// method source resolve.
		CtClass clazz = new ClassPool(true).makeClass(SPRING_CLASS.replace('/', '.'));
		clazz.addField(CtField.make("public java.util.Map injectionMetadataCache = new java.util.HashMap();", clazz));
		clazz.addMethod(CtNewMethod.make("public String findAutowiringMetadata() { return \"" + version + "\"; }", clazz));
		return clazz.toBytecode();
	}

	private static class Loader extends ClassLoader {
		Class<?> define(byte[] bytes) {
			// A null name makes defineClass take the class name from the bytes themselves.
			return defineClass(null, bytes, 0, bytes.length);
		}
	}
}
