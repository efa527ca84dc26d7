/*
 * A 20-by-20 button with an empty label and the text "InGame Modrinth" attached through a second
 * call; after the base drawing it paints a small icon from filled rectangles placed relative to
 * its top-left corner, picking darker or lighter colours from one flag.
 */
package com.selvanor.ingmodrinth.client.widget;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_7919;

public class IconLauncherButtonWidget extends class_4185 {
	public IconLauncherButtonWidget(int x, int y, class_4185.class_4241 onPress) {
		super(x, y, 20, 20, class_2561.method_43470(""), onPress, field_40754);
		method_47400(class_7919.method_47407(class_2561.method_43470("InGame Modrinth")));
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		// The base drawing runs first so the rectangles below land on top of it; drawing the icon
		// before this call would let the base cover it.
		super.method_48579(context, mouseX, mouseY, delta);

		// Dimmer colours while the button is inactive.
		int stroke = this.field_22763 ? 0xFF2B2B2B : 0xFF555555;
		int fill = this.field_22763 ? 0xFFFFFFFF : 0xFFBEBEBE;
		// The icon spans offsets 1 to 11 across and 0 to 15 down, so with these insets it sits 5
		// pixels from each side and 3 from the top of the 20-pixel button.
		int x = this.method_46426() + 4;
		int y = this.method_46427() + 3;

		// Pixel icon drawn as outlined rectangles on top of the button.
		context.method_25294(x + 4, y + 0, x + 8, y + 7, stroke);
		// Each fill is drawn after its stroke and inset by one pixel, e.g. stroke 4..8 and fill
		// 5..7, so the stroke shows as a one-pixel outline.
		context.method_25294(x + 5, y + 1, x + 7, y + 6, fill);

		context.method_25294(x + 1, y + 6, x + 11, y + 8, stroke);
		context.method_25294(x + 3, y + 8, x + 9, y + 10, stroke);
		context.method_25294(x + 4, y + 10, x + 8, y + 12, stroke);
		context.method_25294(x + 2, y + 8, x + 10, y + 9, fill);
		context.method_25294(x + 4, y + 9, x + 8, y + 10, fill);
		context.method_25294(x + 5, y + 10, x + 7, y + 11, fill);

		context.method_25294(x + 1, y + 11, x + 3, y + 15, stroke);
		context.method_25294(x + 9, y + 11, x + 11, y + 15, stroke);
		context.method_25294(x + 1, y + 13, x + 11, y + 15, stroke);
		context.method_25294(x + 2, y + 12, x + 3, y + 13, fill);
		context.method_25294(x + 9, y + 12, x + 10, y + 13, fill);
		context.method_25294(x + 3, y + 13, x + 9, y + 14, fill);
	}
}
