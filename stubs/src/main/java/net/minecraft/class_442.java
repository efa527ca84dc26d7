package net.minecraft;

/**
 * Stand-in for TitleScreen: a plain screen that shows its title. Its init is where the mod's mixin
 * adds the launcher button; the stand-in host applies no mixins.
 */
public class class_442 extends class_437 {
	public class_442() {
		super(class_2561.method_43470("Minecraft"));
	}

	@Override
	protected void method_25426() {
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, this.field_22790 / 4, 0xFFFFFFFF);
	}
}
