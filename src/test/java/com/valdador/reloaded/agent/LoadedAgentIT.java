/*
 * Drives the built agent end to end. start copies the fixture and a config, then launches the
 * fixture App in a child JVM in a chosen mode; a reader thread collects its output into a shared
 * list. Each test writes changed class bytes into a watched folder and calls await, which polls
 * that list until the expected line appears. The agent is either given with -javaagent or attached
 * at run time, and stop kills the child after each test.
 */
package com.valdador.reloaded.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ConstPool;
import javassist.bytecode.annotation.Annotation;

import org.junit.After;
import org.junit.Test;

/**
 * Starts the fixture app on a Java 8 JVM (stubs/java8) with the built agent jar, from a temporary
 * folder holding its classes, a second watched root "extra" and a valdador-reloaded.xml.
 */
public class LoadedAgentIT {

	/**
	 * The path is resolved against the working directory, so the tests expect to run from the
	 * project root.
	 */
	private static final Path TEST_CLASSES = Paths.get("target/test-classes").toAbsolutePath();

	/**
	 * A new temporary folder on each start; it is the child's working directory and the root that
	 * write resolves against.
	 */
	private Path dir;

	private Process process;

	/**
	 * The reader thread appends to this list and await scans it, and both lock on the list itself.
	 */
	private final List<String> output = new ArrayList<String>();

	@After
	public void stop() {
		if (process != null) {
			// Without this the child would keep running after the test ends.
			process.destroyForcibly();
		}
	}

	@Test
	public void reloadsChangedClass() throws Exception {
		start("greet", true);
		reloadsGreeter();
	}

	@Test
	public void loadsNewClassFromNewFolderUnderWatchedRoot() throws Exception {
		start("load", true);
		// Seeing the missing-class line first confirms the app is running before the new folders
		// appear.
		await("no thing");
		Path pkg = Files.createDirectories(dir.resolve("extra/com/valdador/fixture/extra"));
		// gives the watcher time to register the new folders
		Thread.sleep(1000);
		// The file is copied next to its target and then moved atomically, so the watcher never
		// sees a half-written class file.
		Path file = Files.copy(TEST_CLASSES.resolve("com/valdador/fixture/extra/Thing.class"), dir.resolve("Thing.class"));
		Files.move(file, pkg.resolve("Thing.class"), StandardCopyOption.ATOMIC_MOVE);
		await("thing v1");
		await("com.valdador.fixture.extra.Thing RELOADED!!!");
		// Once loaded from the watched root, the class itself is reloadable, so a second version
		// written in place must replace the first.
		write("extra/com/valdador/fixture/extra/Thing.class", changed("com.valdador.fixture.extra.Thing", "toString",
				"return \"thing v2\";"));
		await("thing v2");
	}

	@Test
	public void attachesToRunningJvm() throws Exception {
		start("attach", false);
		// The child prints its pid, which the attach call needs.
		String pid = await("pid ").substring("pid ".length());
		await("waiting");
		// jdk.attach is not visible to code compiled for Java 8
		Class<?> machine = Class.forName("com.sun.tools.attach.VirtualMachine");
		// Reflection is used for every VirtualMachine call, since the class is only looked up at
		// run time.
		Object vm = machine.getMethod("attach", String.class).invoke(null, pid);
		try {
			machine.getMethod("loadAgent", String.class).invoke(vm, dir.resolve("agent.jar").toString());
		} catch (InvocationTargetException e) {
			// A Java 8 JVM answers 0 for success, which this client throws as AgentLoadException
			assertEquals("0", e.getCause().getMessage());
		}
		machine.getMethod("detach").invoke(vm);
		// Creating go in the child's working directory lets the app go on; the agent's
		// registration line is awaited after it.
		Files.createFile(dir.resolve("go"));
		await("Registering reloaded");
		reloadsGreeter();
	}

	@Test
	public void injectsFieldAddedToReloadedBean() throws Exception {
		List<String> spring = new ArrayList<String>();
		// Spring and commons-logging jars are picked from this test's own class path by file name,
		// and start copies them in for the child.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String name = Paths.get(entry).getFileName().toString();
			if (name.startsWith("spring-") || name.startsWith("commons-logging")) {
				spring.add(entry);
			}
		}
		start("spring", true, spring.toArray(new String[0]));
		await("plain widget");

		ClassPool pool = ClassPool.getDefault();
		CtClass widget = pool.get("com.valdador.fixture.Widget");
		// defrost allows editing a class that the default pool may already have frozen by an
		// earlier toBytecode.
		widget.defrost();
		ConstPool constants = widget.getClassFile().getConstPool();
		// A runtime-visible Autowired annotation on the new field is what lets Spring inject it
		// after the reload.
		AnnotationsAttribute autowired = new AnnotationsAttribute(constants, AnnotationsAttribute.visibleTag);
		autowired.addAnnotation(new Annotation("org.springframework.beans.factory.annotation.Autowired", constants));
		CtField part = new CtField(pool.get("com.valdador.fixture.Part"), "part", widget);
		part.getFieldInfo().addAttribute(autowired);
		widget.addField(part);
		// The new body prints the field, so "widget with part" appears only if the reloaded bean
		// got its Part injected.
		widget.getDeclaredMethod("toString").setBody("return \"widget with \" + this.part;");
		write("classes/com/valdador/fixture/Widget.class", widget.toBytecode());
		await("widget with part");
	}

	/**
	 * Shared by the launch-time and attach tests: the first version's line, then the changed one,
	 * then the reload marker.
	 */
	private void reloadsGreeter() throws Exception {
		await("hello v1");
		write("classes/com/valdador/fixture/Greeter.class", changed("com.valdador.fixture.Greeter", "greet",
				"return \"hello v2\";"));
		await("hello v2");
		await("com.valdador.fixture.Greeter RELOADED!!!");
	}

	private void start(String mode, boolean agent, String... jars) throws Exception {
		dir = Files.createTempDirectory("valdador-reloaded-it");
		Path classes = Files.createDirectories(dir.resolve("classes/com/valdador/fixture"));
		try (DirectoryStream<Path> files = Files.newDirectoryStream(TEST_CLASSES.resolve("com/valdador/fixture"), "*.class")) {
			for (Path file : files) {
				Files.copy(file, classes.resolve(file.getFileName()));
			}
		}
		Files.createDirectories(dir.resolve("extra"));
		// The config sits inside classes, where the app's loader finds it; ${app} expands to the
		// temporary folder, e.g. ${app}/extra becomes that folder's extra.
		write("classes/valdador-reloaded.xml", ("<reloaded><properties><app>" + dir + "</app></properties>"
				+ "<directory path=\"${app}/classes\"/><directory path=\"${app}/extra\"/></reloaded>").getBytes());
		// Requires the packaged agent jar in target, so these tests run after packaging.
		Files.copy(Paths.get("target/valdador-reloaded.jar"), dir.resolve("agent.jar"));
		String classPath = "classes";
		for (String jar : jars) {
			// Files.copy returns the target path, which is appended to the class path.
			classPath += File.pathSeparator + Files.copy(Paths.get(jar), dir.resolve(Paths.get(jar).getFileName()));
		}
		// The class path entries are relative and resolve against dir, because the process runs
		// there.
		List<String> command = new ArrayList<String>(Arrays.asList(new File("stubs/java8").getAbsolutePath(),
				"-noverify", "-cp", classPath, "com.valdador.fixture.App", mode));
		if (agent) {
			// Inserted at index 1, so the agent option comes before the main class and its
			// arguments.
			command.add(1, "-javaagent:agent.jar");
		}
		// Standard error is merged into standard output, so lines from either stream reach await.
		process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		new Thread() {
			@Override
			public void run() {
				try {
					for (String line; (line = reader.readLine()) != null;) {
						System.out.println(line);
						synchronized (output) {
							output.add(line);
						}
					}
				} catch (Exception e) {
					// the app was stopped
				}
			}
		}.start();
	}

	/**
	 * Waits for a line of the app's output that starts with the text (after a log line's header)
	 * and returns it from there.
	 */
	private String await(String text) throws Exception {
		// the first start of stubs/java8 on a machine builds its Java 8 root
		long end = System.currentTimeMillis() + 120000;
		// Every collected line is scanned on each pass, so a line already matched by an earlier
		// await still matches a later one.
		while (System.currentTimeMillis() < end) {
			synchronized (output) {
				for (String line : output) {
					if (line.contains(text)) {
						// Returns the line from the match onward, dropping whatever precedes it;
						// e.g. a line ending "pid 4321" searched for "pid " gives "pid 4321".
						return line.substring(line.indexOf(text));
					}
				}
			}
			Thread.sleep(100);
		}
		// The failure message carries all output collected so far, to show what the app printed
		// instead.
		fail("No line with [" + text + "] in:\n" + String.join("\n", output));
		return null;
	}

	private void write(String file, byte[] bytes) throws Exception {
		Files.write(dir.resolve(file), bytes);
	}

	private static byte[] changed(String className, String method, String body) throws Exception {
		// Takes the default pool's copy of the compiled fixture class and defrosts it, so the same
		// class can be changed again after an earlier toBytecode.
		CtClass changed = ClassPool.getDefault().get(className);
		changed.defrost();
		changed.getDeclaredMethod(method).setBody(body);
		return changed.toBytecode();
	}
}
