/*
 * Stand-in for the transaction profiler that ships as v<N>/eg_javaagent.jar, which is not part of
 * this source. It holds only what Agent calls and prints what it was handed, so that the
 * hand-off can be seen. The build packs it into target/v1/eg_javaagent.jar only.
 */
package com.eg.agent;

import java.lang.instrument.Instrumentation;
import java.util.List;

public class JavaAgent {
	private final boolean noSupportedLevel;

	public JavaAgent(Instrumentation inst, boolean isJava5, boolean isJava6_7_8_9, boolean isAgentAppended,
			boolean isJava9, boolean isVmAttach, List<String> versionInformationList) {
		noSupportedLevel = !isJava5 && !isJava6_7_8_9 && !isJava9;
		System.out.println("JavaAgent stand-in started: isJava5=" + isJava5 + " isJava6_7_8_9=" + isJava6_7_8_9
				+ " isAgentAppended=" + isAgentAppended + " isJava9=" + isJava9 + " isVmAttach=" + isVmAttach
				+ " version=" + versionInformationList);
	}

	public boolean isFailureDuoToLevel() {
		return noSupportedLevel;
	}

	public void doRetryProcess() {
		System.out.println("JavaAgent stand-in retries: eg.agent.ip=" + System.getProperty(Agent.EG_AGENT_IP)
				+ " eG_Component_GUID=" + System.getProperty(Agent.EG_COMPONENT_GUID));
	}
}
