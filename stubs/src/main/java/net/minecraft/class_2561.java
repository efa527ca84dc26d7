package net.minecraft;

/**
 * Stand-in for Text: a literal string, optionally coloured by a formatting.
 */
public final class class_2561 {
	private final String string;
	final class_124 formatting;

	private class_2561(String string, class_124 formatting) {
		this.string = string;
		this.formatting = formatting;
	}

	/** literal */
	public static class_2561 method_43470(String string) {
		return new class_2561(string, null);
	}

	/** formatted */
	public class_2561 method_27692(class_124 formatting) {
		return new class_2561(this.string, formatting);
	}

	public String getString() {
		return this.string;
	}
}
