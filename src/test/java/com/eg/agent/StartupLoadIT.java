/*
 * Integration tests that start Probe with eg_btm.jar under -javaagent and check the child's
 * combined output, plus a unit check of getJavaVersion. Each test builds its own home, so edits to
 * props or config.props stay within it.
 */
package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupLoadIT {
	@TempDir
	Path tmp;

	@Test
	void startupLoadHandsOverToJavaAgent() throws Exception {
		AgentHome home = new AgentHome(tmp);
		String out = home.runProbe("EG_PROPS_HOME=" + home.props + ",EG_LOG_HOME=" + home.logs + ",eg.agent.ip=127.0.0.1");
		assertTrue(out.contains("Profiler found on the folder v3 !!!"), out);
		// A startup load passes isAgentAppended true and isVmAttach false, unlike an attach.
		assertTrue(out.contains("isAgentAppended=true isJava9=true isVmAttach=false " + AgentHome.profilerVersionList()), out);
		assertTrue(out.contains("java.net open: true"), out);
		// Options are expected to reach the target as system properties, which Probe prints.
		assertTrue(out.contains("EG_LOG_HOME=" + home.logs), out);
		assertTrue(out.contains("eg.agent.ip=127.0.0.1"), out);
		assertFalse(out.contains(" ERROR "), out);
	}

	@Test
	void propsFolderLackingAFileStopsTheLoad() throws Exception {
		AgentHome home = new AgentHome(tmp);
		Files.delete(home.props.resolve("custom.props"));
		String out = home.runProbe("EG_PROPS_HOME=" + home.props);
		assertTrue(out.contains("custom.props exists ? false"), out);
		assertFalse(out.contains("JavaAgent stand-in started"), out);
		// false shows the load stopped before java.net was opened to Probe's class-path module.
		assertTrue(out.contains("java.net open: false"), out);
	}

	@Test
	void profilerFolderIsPickedBySystemPropertyThenConfigProps() throws Exception {
		AgentHome home = new AgentHome(tmp);
		// -Deg.btm.version=1 is expected to win over config.props; the second run shows
		// config.props alone choosing v1 over v3.
		Files.write(home.dir.resolve("config.props"), "BTM_VERSION=baseVersion\n".getBytes());
		assertTrue(home.runProbe("", "-Deg.btm.version=1").contains("Profiler found on the folder v1 !!!"));
		Files.write(home.dir.resolve("config.props"), "BTM_VERSION=1\n".getBytes());
		assertTrue(home.runProbe("").contains("Profiler found on the folder v1 !!!"));
	}

	@Test
	void javaVersionIsReadFromTheVersionString() {
		assertEquals(JavaVersion.JAVA_8, JavaVersion.getJavaVersion("1.8.0_292"));
		// Any leading number of 9 or more gives JAVA_9_HIGHER; 1.4.2 starts with 1 and no 1.5 to
		// 1.8 prefix.
		assertEquals(JavaVersion.JAVA_9_HIGHER, JavaVersion.getJavaVersion("17.0.21"));
		assertEquals(JavaVersion.UNSUPPORTED, JavaVersion.getJavaVersion("1.4.2"));
	}
}
