/*
 * One line of text that only grows or shrinks at its end, with no cursor or selection.
 */
package net.minecraft;

import java.util.function.Consumer;

/**
 * Stand-in for TextFieldWidget: one line of text that takes typed characters and Backspace while
 * focused, and tells its listener of every change.
 */
public class class_342 extends class_339 {
	private final class_327 textRenderer;
	private String text = "";
	private int maxLength = 32;
	private Consumer<String> changedListener;

	public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
		super(x, y, width, height, message);
		this.textRenderer = textRenderer;
	}

	/** setMaxLength */
	public void method_1880(int maxLength) {
		this.maxLength = maxLength;
	}

	/** setText: cut to the maximum length; the listener hears it. */
	public void method_1852(String text) {
		this.text = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
		onChanged();
	}

	/** setChangedListener */
	public void method_1863(Consumer<String> changedListener) {
		this.changedListener = changedListener;
	}

	/** getText */
	public String method_1882() {
		return this.text;
	}

	@Override
	public boolean method_25400(char chr, int modifiers) {
		// Typing is taken without focus here, unlike the game's field, which ignores it unless
		// focused and editable, and also rejects the section sign.
		if (chr < ' ' || chr == 127) {
			return false;
		}
		if (this.text.length() < this.maxLength) {
			this.text += chr;
			onChanged();
		}
		return true;
	}

	/** Backspace (259) removes the last character. */
	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (keyCode != 259) {
			return false;
		}
		if (!this.text.isEmpty()) {
			this.text = this.text.substring(0, this.text.length() - 1);
			onChanged();
		}
		return true;
	}

	private void onChanged() {
		if (this.changedListener != null) {
			this.changedListener.accept(this.text);
		}
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		int x = method_46426();
		int y = method_46427();
		context.method_25294(x, y, x + this.width, y + this.height, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
		context.method_25294(x + 1, y + 1, x + this.width - 1, y + this.height - 1, 0xFF000000);
		context.method_27535(this.textRenderer, class_2561.method_43470(this.text + (method_25370() ? "_" : "")), x + 4, y + (this.height - 8) / 2, 0xFFE0E0E0);
	}
}
