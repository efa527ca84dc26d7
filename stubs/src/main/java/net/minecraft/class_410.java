/*
 * Each button, and Escape, gives the callback one answer; the title is drawn at y 70 and the
 * wrapped message from y 90, nine pixels a line.
 */
package net.minecraft;

/**
 * Stand-in for ConfirmScreen: a title, a message and two buttons that answer the callback. Escape
 * answers no.
 */
public class class_410 extends class_437 {
	private final BooleanConsumer callback;
	private final class_2561 message;
	private final class_2561 yesText;
	private final class_2561 noText;

	public class_410(BooleanConsumer callback, class_2561 title, class_2561 message) {
		this(callback, title, message, class_2561.method_43470("Yes"), class_2561.method_43470("No"));
	}

	public class_410(BooleanConsumer callback, class_2561 title, class_2561 message, class_2561 yesText, class_2561 noText) {
		super(title);
		this.callback = callback;
		this.message = message;
		this.yesText = yesText;
		this.noText = noText;
	}

	@Override
	protected void method_25426() {
		int y = this.field_22790 / 6 + 96;
		method_37063(class_4185.method_46430(this.yesText, button -> this.callback.accept(true)).method_46434(this.field_22789 / 2 - 155, y, 150, 20).method_46431());
		method_37063(class_4185.method_46430(this.noText, button -> this.callback.accept(false)).method_46434(this.field_22789 / 2 + 5, y, 150, 20).method_46431());
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 70, 0xFFFFFFFF);
		int y = 90;
		for (class_5481 line : this.field_22793.method_1728(this.message, this.field_22789 - 50)) {
			context.method_27534(this.field_22793, line.text(), this.field_22789 / 2, y, 0xFFFFFFFF);
			y += 9;
		}
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (keyCode == 256) {
			this.callback.accept(false);
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	/**
	 * Stand-in for fastutil's BooleanConsumer.
	 */
	public interface BooleanConsumer {
		void accept(boolean value);
	}
}
