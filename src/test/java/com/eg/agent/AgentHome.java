package com.eg.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * A home, in a folder whose name holds a space, laid out as the build gives it (eg_btm.jar, v1/
 * and v3/ holding eg_javaagent.jar), a props folder with the five files and a log folder; and
 * child JVMs run from it.
 */
final class AgentHome {
	static final Path PROFILER_JAR = Paths.get("target", "v1", "eg_javaagent.jar");

	final Path dir;
	final Path props;
	final Path logs;
	final Path btmJar;

	AgentHome(Path tmp) throws IOException {
		// The space in the folder name checks that the agent copes with such paths.
		dir = Files.createDirectories(tmp.resolve("eg home"));
		// Files.copy fails if the file already exists, so each AgentHome needs a fresh tmp folder.
		btmJar = Files.copy(Paths.get("target", "eg_btm.jar"), dir.resolve("eg_btm.jar"));
		// Both folders hold the same jar, so whichever folder the agent picks can load JavaAgent.
		for (String version : new String[] { "v1", "v3" }) {
			Files.copy(PROFILER_JAR, Files.createDirectories(dir.resolve(version)).resolve("eg_javaagent.jar"));
		}
		// The props and logs folders sit beside the home, not inside it.
		props = Files.createDirectories(tmp.resolve("props"));
		for (String name : new String[] { "btmOther", "btmLogging", "exclude", "config", "custom" }) {
			Files.createFile(props.resolve(name + ".props"));
		}
		logs = Files.createDirectories(tmp.resolve("logs"));
	}

	/** The stand-in's list of the manifest's BTM-Version and Package-Date, as Agent hands it on. */
	static String profilerVersionList() throws IOException {
		try (JarFile jar = new JarFile(PROFILER_JAR.toFile())) {
			Attributes attributes = jar.getManifest().getMainAttributes();
			// A missing attribute gives null and prints as "null".
			return "version=[" + attributes.getValue("BTM-Version") + ", " + attributes.getValue("Package-Date") + "]";
		}
	}

	/** The probe under -javaagent with these options and JVM arguments; returns its output. */
	String runProbe(String options, String... jvmArgs) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(jvmArgs));
		// JVM arguments must come before -javaagent. The path with the space stays one list
		// element, so it reaches the child whole.
		args.addAll(Arrays.asList("-javaagent:" + btmJar + "=" + options, "-cp", "target/test-classes", Probe.class.getName()));
		return java(args.toArray(new String[0]));
	}

	/** A child JVM with these arguments, run to its end; returns its output. */
	static String java(String... args) throws Exception {
		Path output = Files.createTempFile("java", ".out");
		Process process = start(output, args);
		// No timeout: a child that never ends hangs the test.
		process.waitFor();
		return new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
	}

	/** The probe on its own, waiting for an attach; its output goes to the given file. */
	static Process startWaitingProbe(Path output) throws Exception {
		// The "wait" argument keeps Probe alive so that it can be attached to.
		Process probe = start(output, "-cp", "target/test-classes", Probe.class.getName(), "wait");
		await(output, "ready");
		return probe;
	}

	/** The output in the file once it holds the text, or after 30 seconds. */
	static String await(Path output, String text) throws Exception {
		String out = "";
		// Polls every 100 ms. On timeout it returns the last read without failing, so callers must
		// assert on the text.
		for (long end = System.currentTimeMillis() + 30000; !out.contains(text) && System.currentTimeMillis() < end; Thread.sleep(100)) {
			out = new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
		}
		return out;
	}

	static Process start(Path output, String... args) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.addAll(Arrays.asList(args));
		// stderr is merged so that errors the agent prints reach the same file.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
	}
}
