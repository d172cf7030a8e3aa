/*
 * Integration tests that run eg_btm.jar as a launcher with a running Probe's pid and an option,
 * then poll the Probe's output file for what the profiler prints. Each test uses a fresh home and
 * destroys the Probe in finally, so a failed assertion leaves no JVM running.
 */
package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AttachIT {
	@TempDir
	Path tmp;

	/**
	 * Returns the launcher's output; the target's lines go only to its own file.
	 */
	private String attach(AgentHome home, Process target, String option) throws Exception {
		return AgentHome.java("-jar", home.btmJar.toString(), String.valueOf(target.pid()), option);
	}

	@Test
	void attachLoadsIntoARunningJvmOnce() throws Exception {
		AgentHome home = new AgentHome(tmp);
		Path output = tmp.resolve("target.out");
		Process target = AgentHome.startWaitingProbe(output);
		try {
			assertTrue(attach(home, target, "eg.agent.ip=127.0.0.1").contains("is sent successfully"));
			String out = AgentHome.await(output, "JavaAgent stand-in started");
			// With no version chosen, v3 is expected over v1.
			assertTrue(out.contains("Profiler found on the folder v3 !!!"), out);
			assertTrue(out.contains("isVmAttach=true " + AgentHome.profilerVersionList()), out);
			assertFalse(out.contains(" ERROR "), out);
			attach(home, target, "eg.agent.ip=127.0.0.1");
			// A second attach into the same JVM must report it as already instrumented rather than
			// start the profiler again.
			out = AgentHome.await(output, "already instrumented");
			assertTrue(out.contains("already instrumented"), out);
		} finally {
			target.destroy();
		}
	}

	@Test
	void secondAttachRetriesAfterALevelFailure() throws Exception {
		AgentHome home = new AgentHome(tmp);
		Path output = tmp.resolve("target.out");
		Process target = AgentHome.startWaitingProbe(output);
		try {
			// getJavaVersion maps 1.4.2 to UNSUPPORTED, so isJava5, isJava6_7_8_9 and isJava9 all
			// reach JavaAgent as false and it reports isFailureDuoToLevel; the next attach is
			// expected to call doRetryProcess instead.
			attach(home, target, "java.version=1.4.2");
			String out = AgentHome.await(output, "JavaAgent stand-in started");
			assertTrue(out.contains("Unsupported version of JRE 1.4.2"), out);
			assertTrue(out.contains("isJava5=false isJava6_7_8_9=false isAgentAppended=false isJava9=false"), out);
			attach(home, target, "eg.agent.ip=127.0.0.1");
			out = AgentHome.await(output, "JavaAgent stand-in retries");
			assertTrue(out.contains("JavaAgent stand-in retries: eg.agent.ip=127.0.0.1"), out);
		} finally {
			target.destroy();
		}
	}

	@Test
	void attachAfterAFailedLoadLoadsWithAPropsFolder() throws Exception {
		AgentHome home = new AgentHome(tmp);
		Path output = tmp.resolve("target.out");
		Process target = AgentHome.startWaitingProbe(output);
		try {
			Path partial = Files.createDirectories(tmp.resolve("partial"));
			// With one props file of five, the first attach must stop; the second, given the full
			// folder, must still load.
			Files.createFile(partial.resolve("btmOther.props"));
			attach(home, target, "EG_PROPS_HOME=" + partial);
			assertTrue(AgentHome.await(output, "Hence not loading").contains("mandatory property files missing"));
			attach(home, target, "EG_PROPS_HOME=" + home.props);
			String out = AgentHome.await(output, "JavaAgent stand-in started");
			assertTrue(out.contains("isVmAttach=true"), out);
		} finally {
			target.destroy();
		}
	}

	@Test
	void listPrintsRunningJvmsAndNoArgumentPrintsUsage() throws Exception {
		AgentHome home = new AgentHome(tmp);
		Process target = AgentHome.startWaitingProbe(tmp.resolve("target.out"));
		try {
			String out = AgentHome.java("-jar", home.btmJar.toString(), "LIST");
			// Each LIST line is expected as pid, two spaces, a dash, two spaces, main class.
			assertTrue(out.contains(target.pid() + "  -  " + Probe.class.getName()), out);
		} finally {
			target.destroy();
		}
		assertTrue(AgentHome.java("-jar", home.btmJar.toString()).contains("Usage : java com.eg.agent.Agent [LIST] or [<<PID>>]"));
	}
}
