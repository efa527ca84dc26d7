package net.minecraft;

/**
 * Stand-in for WorldSavePath: a folder inside a world's save.
 */
public record class_5218(String relativePath) {
	/** DATAPACKS */
	public static final class_5218 field_24186 = new class_5218("datapacks");
}
