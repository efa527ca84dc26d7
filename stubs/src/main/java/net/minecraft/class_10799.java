package net.minecraft;

/**
 * Stand-in for RenderPipelines: the stand-in DrawContext has one way of drawing a texture, so a
 * pipeline is only a name.
 */
public final class class_10799 {
	/** GUI_TEXTURED */
	public static final String field_56883 = "gui_textured";

	private class_10799() {
	}
}
