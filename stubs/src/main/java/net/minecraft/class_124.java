package net.minecraft;

/**
 * Stand-in for Formatting: the text colours the mod uses.
 */
public enum class_124 {
	/** YELLOW */
	field_1054(0xFFFF55),
	/** GREEN */
	field_1060(0x55FF55),
	/** RED */
	field_1061(0xFF5555),
	/** DARK_AQUA */
	field_1062(0x00AAAA),
	/** DARK_GRAY */
	field_1063(0x555555),
	/** GOLD */
	field_1065(0xFFAA00),
	/** WHITE */
	field_1068(0xFFFFFF),
	/** AQUA */
	field_1075(0x55FFFF),
	/** GRAY */
	field_1080(0xAAAAAA);

	final int rgb;

	class_124(int rgb) {
		this.rgb = rgb;
	}
}
