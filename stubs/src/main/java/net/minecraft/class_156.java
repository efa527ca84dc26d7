package net.minecraft;

/**
 * Stand-in for Util. The operating system's browser is not started: the link it would open is
 * printed.
 */
public final class class_156 {
	private static final class_158 OPERATING_SYSTEM = new class_158();

	private class_156() {
	}

	/** getOperatingSystem */
	public static class_158 method_668() {
		return OPERATING_SYSTEM;
	}

	/**
	 * Stand-in for Util.OperatingSystem.
	 */
	public static final class class_158 {
		/** open */
		public void method_670(String url) {
			System.out.println("[stand-in browser] open " + url);
		}
	}
}
