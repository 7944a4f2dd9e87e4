/*
 * Edits Spring's autowiring post-processor as it is loaded so that findAutowiringMetadata empties
 * the injection metadata cache first, forcing metadata to be rebuilt on every lookup. accept
 * selects that one class and modify rewrites its bytes with javassist.
 */
package com.valdador.reloaded;

import com.valdador.reloaded.util.Logger;

import java.io.ByteArrayInputStream;
import java.security.ProtectionDomain;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;

import org.springsource.loaded.LoadtimeInstrumentationPlugin;

public class InstrumentationPlugin implements LoadtimeInstrumentationPlugin {

	@Override
	public boolean accept(String slashedTypeName, ClassLoader classLoader, ProtectionDomain pd,
			byte[] bytes) {
		if ("org/springframework/beans/factory/annotation/AutowiredAnnotationBeanPostProcessor"
				.equals(slashedTypeName)) {
			return true;
		}
		return false;
	}

	@Override
	public byte[] modify(String slashedClassName, ClassLoader classLoader, byte[] bytes) {
		ClassPool cp = ClassPool.getDefault();
		// Both loaders are searched so javassist can find the types the Spring class refers to
		// through either the context loader or the loader defining it.
		cp.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
		cp.appendClassPath(new LoaderClassPath(classLoader));
		try {
			if ("org/springframework/beans/factory/annotation/AutowiredAnnotationBeanPostProcessor"
					.equals(slashedClassName)) {
				// makeClass parses the bytes passed in, so the edit applies to exactly the version
				// being loaded.
				CtClass clazz = cp.makeClass(new ByteArrayInputStream(bytes));
				CtMethod method = clazz.getDeclaredMethod("findAutowiringMetadata");
				method.insertBefore("{ this.injectionMetadataCache.clear(); }");
				bytes = clazz.toBytecode();
				clazz.defrost();
			}
		} catch (Exception e) {
			// When parsing or editing fails, bytes still holds the input, so the class loads
			// unchanged.
			Logger.error("", e);
		}
		return bytes;
	}
}
