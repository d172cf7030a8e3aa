package com.eg.agent;

/**
 * The Java level of a runtime, from its {@code java.version} string.
 */
public enum JavaVersion {
	JAVA_5, JAVA_6, JAVA_7, JAVA_8, JAVA_9_HIGHER, UNSUPPORTED;

	/**
	 * "1.5.0_22" gives JAVA_5 up to "1.8.0_292" JAVA_8; "9", "11.0.2" or "21" give JAVA_9_HIGHER;
	 * anything else, such as "1.4.2" or null, gives UNSUPPORTED.
	 */
	public static JavaVersion getJavaVersion(String version) {
		if (version == null) {
			return UNSUPPORTED;
		}
		if (version.startsWith("1.5")) {
			return JAVA_5;
		}
		if (version.startsWith("1.6")) {
			return JAVA_6;
		}
		if (version.startsWith("1.7")) {
			return JAVA_7;
		}
		if (version.startsWith("1.8")) {
			return JAVA_8;
		}
		// Reads the leading digits: "11.0.2" gives 11 and "21" gives 21, while "1.4.2" gives 1 and
		// so UNSUPPORTED.
		int end = 0;
		while (end < version.length() && Character.isDigit(version.charAt(end))) {
			end++;
		}
		// The end > 0 check keeps an empty or non-numeric start, such as "", away from parseInt.
		return end > 0 && Integer.parseInt(version.substring(0, end)) >= 9 ? JAVA_9_HIGHER : UNSUPPORTED;
	}

	public boolean isJava9Higher() {
		return this == JAVA_9_HIGHER;
	}
}
