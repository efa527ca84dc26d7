/*
 * Clamps ints into ranges.
 */
package net.minecraft;

/**
 * Stand-in for MathHelper.
 */
public final class class_3532 {
	private class_3532() {
	}

	/** clamp */
	public static int method_15340(int value, int min, int max) {
		return value < min ? min : Math.min(value, max);
	}
}
