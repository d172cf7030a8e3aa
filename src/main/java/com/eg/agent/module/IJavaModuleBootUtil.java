package com.eg.agent.module;

import java.util.Map;
import java.util.Set;

/**
 * Module work that the agent needs on Java 9 and later. Modules travel as Object so that
 * Agent still compiles and loads on runtimes older than Java 9.
 */
public interface IJavaModuleBootUtil {

	/**
	 * Fills what getThisModule and getBaseModule return; before it, JavaModuleUtil gives null for
	 * both.
	 */
	void startup();

	Object getThisModule();

	Object getBaseModule();

	Object locateModuleByName(String moduleName);

	/**
	 * Exports and opens packages of the given module; each map goes from a package name to the
	 * modules that it is exported or opened to.
	 */
	void addExportsAndOpens(Object module, Map<String, Set<Object>> extraExports, Map<String, Set<Object>> extraOpens);
}
