package com.eg.agent;

/**
 * The program that the tests run under the agent: prints what the load left it, then, with any
 * argument, waits for an attach until it is stopped.
 */
public class Probe {
	public static void main(String[] args) throws Exception {
		// True only if the agent opened java.net to this class's module; getModule needs Java 9 or
		// later.
		System.out.println("java.net open: " + Object.class.getModule().isOpen("java.net", Probe.class.getModule()));
		System.out.println("EG_LOG_HOME=" + System.getProperty(Agent.EG_LOG_HOME));
		System.out.println("eg.agent.ip=" + System.getProperty(Agent.EG_AGENT_IP));
		if (args.length > 0) {
			System.out.println("ready");
			// The 120 s cap ends a waiting probe that nobody stops.
			Thread.sleep(120000);
		}
	}
}
