package com.selvanor.ingmodrinth.mixin;

import com.selvanor.ingmodrinth.client.screen.ModrinthBrowserScreen;
import com.selvanor.ingmodrinth.client.widget.IconLauncherButtonWidget;

import net.minecraft.class_2561;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_433.class)
public abstract class GameMenuScreenMixin extends class_437 {
	protected GameMenuScreenMixin(class_2561 title) {
		super(title);
	}

	/**
	 * The pause menu's buttons span 204 px around the centre, so the launcher sits 4 px right of
	 * them and covers none.
	 */
	@Inject(method = "method_25426", at = @At("TAIL"))
	private void ingmodrinth$addLauncher(CallbackInfo ci) {
		this.method_37063(new IconLauncherButtonWidget(this.field_22789 / 2 + 106, this.field_22790 / 4 + 8,
				button -> this.field_22787.method_1507(new ModrinthBrowserScreen((class_437) (Object) this))));
	}
}
