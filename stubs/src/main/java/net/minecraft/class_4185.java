/*
 * A builder's fields feed the constructor, and a click runs the press action.
 */
package net.minecraft;

import java.util.function.Supplier;

/**
 * Stand-in for ButtonWidget: a click calls its press action.
 */
public class class_4185 extends class_339 {
	/** DEFAULT_NARRATION_SUPPLIER */
	public static final class_7841 field_40754 = Supplier::get;

	private final class_4241 onPress;

	/**
	 * The narration supplier is dropped, whereas the real button keeps it for narration.
	 */
	protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narrationSupplier) {
		super(x, y, width, height, message);
		this.onPress = onPress;
	}

	/** builder */
	public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
		return new class_7840(message, onPress);
	}

	/** onPress */
	public void method_25306() {
		this.onPress.onPress(this);
	}

	@Override
	public void method_25348(double mouseX, double mouseY) {
		method_25306();
	}

	/**
	 * The face is lighter under the mouse and dark while inactive; the label is centred.
	 */
	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		// Flat fill colours stand in for the real button's textured face.
		int x = method_46426();
		int y = method_46427();
		int face = !this.field_22763 ? 0xFF303030 : method_25405(mouseX, mouseY) ? 0xFF8080A8 : 0xFF6F6F6F;
		context.method_25294(x, y, x + this.width, y + this.height, 0xFF000000);
		context.method_25294(x + 1, y + 1, x + this.width - 1, y + this.height - 1, face);
		context.method_27534(class_310.method_1551().field_1772, method_25369(), x + this.width / 2, y + (this.height - 8) / 2,
				this.field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
	}

	/**
	 * Stand-in for ButtonWidget.PressAction.
	 */
	public interface class_4241 {
		void onPress(class_4185 button);
	}

	/**
	 * Stand-in for ButtonWidget.NarrationSupplier.
	 */
	public interface class_7841 {
		class_2561 createNarrationMessage(Supplier<class_2561> textSupplier);
	}

	/**
	 * Stand-in for ButtonWidget.Builder.
	 */
	public static final class class_7840 {
		private final class_2561 message;
		private final class_4241 onPress;
		private int x;
		private int y;
		private int width = 150;
		private int height = 20;

		private class_7840(class_2561 message, class_4241 onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		/** dimensions */
		public class_7840 method_46434(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			return this;
		}

		/** build */
		public class_4185 method_46431() {
			return new class_4185(this.x, this.y, this.width, this.height, this.message, this.onPress, field_40754);
		}
	}
}
