/*
 * Holds position, size, message, tooltip, active flag and focus for every widget.
 */
package net.minecraft;

/**
 * Stand-in for ClickableWidget: a rectangle with a message, an active flag, a tooltip and focus.
 */
public abstract class class_339 {
	private final int x;
	private final int y;
	protected final int width;
	protected final int height;
	/** active */
	public boolean field_22763 = true;
	private class_2561 message;
	private class_7919 tooltip;
	private boolean focused;

	protected class_339(int x, int y, int width, int height, class_2561 message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	/** getX */
	public int method_46426() {
		return this.x;
	}

	/** getY */
	public int method_46427() {
		return this.y;
	}

	/** setMessage */
	public void method_25355(class_2561 message) {
		this.message = message;
	}

	/** getMessage */
	public class_2561 method_25369() {
		return this.message;
	}

	/** setTooltip */
	public void method_47400(class_7919 tooltip) {
		this.tooltip = tooltip;
	}

	class_7919 tooltip() {
		return this.tooltip;
	}

	/** isFocused */
	public boolean method_25370() {
		return this.focused;
	}

	/** setFocused */
	public void method_25365(boolean focused) {
		this.focused = focused;
	}

	/** isMouseOver */
	public boolean method_25405(double mouseX, double mouseY) {
		return mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width && mouseY < this.y + this.height;
	}

	/** render */
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// Draws even without a visible flag or tooltip, unlike the game's widget, which renders
		// only when visible and shows tooltips.
		method_48579(context, mouseX, mouseY, delta);
	}

	/** renderWidget */
	protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

	/** mouseClicked: an active widget takes a left click inside it. */
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// No click sound is played, unlike the game's widget, which also requires it to be
		// visible.
		if (!this.field_22763 || button != 0 || !method_25405(mouseX, mouseY)) {
			return false;
		}
		method_25348(mouseX, mouseY);
		return true;
	}

	/** onClick */
	public void method_25348(double mouseX, double mouseY) {
	}

	/** keyPressed */
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		return false;
	}

	/** charTyped */
	public boolean method_25400(char chr, int modifiers) {
		return false;
	}
}
