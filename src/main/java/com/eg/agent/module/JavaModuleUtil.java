/*
 * Finds this class's module, java.base and boot-layer modules by name, and adds exports and opens
 * to a module through Instrumentation.redefineModule. startup must run first, or getThisModule and
 * getBaseModule return null.
 */
package com.eg.agent.module;

import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Java 9+ module work, through {@link Instrumentation#redefineModule}. Agent loads it by name
 * and only on Java 9 and later.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class JavaModuleUtil implements IJavaModuleBootUtil {
	private final Instrumentation inst;
	private Module thisModule;
	private Module baseModule;

	public JavaModuleUtil(Instrumentation inst) {
		this.inst = inst;
	}

	public void startup() {
		thisModule = JavaModuleUtil.class.getModule();
		baseModule = Object.class.getModule();
	}

	public Object getThisModule() {
		return thisModule;
	}

	public Object getBaseModule() {
		return baseModule;
	}

	public Object locateModuleByName(String moduleName) {
		// Only the boot layer is searched; an unknown name gives null.
		return ModuleLayer.boot().findModule(moduleName).orElse(null);
	}

	public void addExportsAndOpens(Object module, Map<String, Set<Object>> extraExports, Map<String, Set<Object>> extraOpens) {
		// Reads, uses and provides stay unchanged; a package the module lacks makes redefineModule
		// throw IllegalArgumentException.
		inst.redefineModule((Module) module, Collections.<Module>emptySet(), (Map) extraExports, (Map) extraOpens,
				Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
	}
}
