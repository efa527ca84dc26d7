/*
 * Fixed button labels.
 */
package net.minecraft;

/**
 * Stand-in for ScreenTexts.
 */
public final class class_5244 {
	/** CANCEL */
	public static final class_2561 field_24335 = class_2561.method_43470("Cancel");
	/** DONE */
	public static final class_2561 field_24339 = class_2561.method_43470("Done");

	private class_5244() {
	}
}
