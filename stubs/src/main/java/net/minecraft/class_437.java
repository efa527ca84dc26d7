package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Screen: keeps its children, draws them over a dark background, and hands them
 * clicks, keys and typed characters. Escape closes the screen.
 */
public abstract class class_437 {
	/** title */
	protected final class_2561 field_22785;
	/** client */
	protected class_310 field_22787;
	/** width */
	public int field_22789;
	/** height */
	public int field_22790;
	/** textRenderer */
	protected class_327 field_22793;
	private final List<class_339> children = new ArrayList<>();
	private class_339 focused;

	protected class_437(class_2561 title) {
		this.field_22785 = title;
	}

	/** init(client, width, height), as setScreen calls it: the children are built anew. */
	public final void method_25423(class_310 client, int width, int height) {
		this.field_22787 = client;
		this.field_22793 = client.field_1772;
		this.field_22789 = width;
		this.field_22790 = height;
		method_37067();
		method_25426();
	}

	/** init */
	protected void method_25426() {
	}

	/** clearChildren */
	protected void method_37067() {
		this.children.clear();
		this.focused = null;
	}

	/** addDrawableChild */
	protected <T extends class_339> T method_37063(T child) {
		this.children.add(child);
		return child;
	}

	/** children */
	public List<class_339> method_25396() {
		return List.copyOf(this.children);
	}

	/** close */
	public void method_25419() {
		this.field_22787.method_1507(null);
	}

	/** render: a dark background, the children, then the tooltip of the widget under the mouse. */
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF14181E);
		for (class_339 child : this.children) {
			child.method_25394(context, mouseX, mouseY, delta);
		}
		for (class_339 child : this.children) {
			if (child.tooltip() != null && child.method_25405(mouseX, mouseY)) {
				class_2561 text = child.tooltip().text();
				int width = this.field_22793.getWidth(text.getString()) + 6;
				int x = Math.min(mouseX + 10, this.field_22789 - width);
				context.method_25294(x, mouseY - 14, x + width, mouseY - 1, 0xF0100010);
				context.method_27535(this.field_22793, text, x + 3, mouseY - 11, 0xFFFFFFFF);
			}
		}
	}

	/** keyPressed: Escape (256) closes the screen; other keys go to the focused child. */
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (keyCode == 256) {
			method_25419();
			return true;
		}
		return this.focused != null && this.focused.method_25404(keyCode, scanCode, modifiers);
	}

	/** charTyped */
	public boolean method_25400(char chr, int modifiers) {
		return this.focused != null && this.focused.method_25400(chr, modifiers);
	}

	/** mouseScrolled */
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		return false;
	}

	/** mouseClicked: the first child that takes the click gets the focus. */
	public boolean method_25402(double mouseX, double mouseY, int button) {
		for (class_339 child : method_25396()) {
			if (child.method_25402(mouseX, mouseY, button)) {
				if (this.focused != null) {
					this.focused.method_25365(false);
				}
				this.focused = child;
				child.method_25365(true);
				return true;
			}
		}
		return false;
	}
}
