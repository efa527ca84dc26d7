/*
 * Adds a launcher to class_442 by injecting at the end of its method_25426: an
 * IconLauncherButtonWidget whose click passes this screen to a new ModrinthBrowserScreen and opens
 * it, in the same way GameMenuScreenMixin adds one to class_433.
 */
package com.selvanor.ingmodrinth.mixin;

import com.selvanor.ingmodrinth.client.screen.ModrinthBrowserScreen;
import com.selvanor.ingmodrinth.client.widget.IconLauncherButtonWidget;

import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 {
	protected TitleScreenMixin(class_2561 title) {
		super(title);
	}

	/**
	 * The launcher sits right of the Singleplayer button, where the title screen has nothing.
	 */
	@Inject(method = "method_25426", at = @At("TAIL"))
	private void ingmodrinth$addLauncher(CallbackInfo ci) {
		// The x is half of field_22789 plus 104 and the y a quarter of field_22790 plus 48, so a
		// 640 by 360 screen places the button at 424, 138.
		this.method_37063(new IconLauncherButtonWidget(this.field_22789 / 2 + 104, this.field_22790 / 4 + 48,
				button -> this.field_22787.method_1507(new ModrinthBrowserScreen((class_437) (Object) this))));
	}
}
