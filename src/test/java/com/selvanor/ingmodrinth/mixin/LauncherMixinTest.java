/*
 * Calls each launcher injector by reflection on subclasses of the title and pause screen mixins,
 * then checks that the launcher button is the first child, that its icon dims while inactive, and
 * that clicking it opens the browser, from which Escape returns to the same screen.
 */
package com.selvanor.ingmodrinth.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.selvanor.ingmodrinth.TestGame;
import com.selvanor.ingmodrinth.client.screen.ModrinthBrowserScreen;
import com.selvanor.ingmodrinth.client.widget.IconLauncherButtonWidget;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The stand-in host applies no mixins, so each injector is called as Mixin would call it at the end
 * of the screen's init.
 */
class LauncherMixinTest {
	@BeforeAll
	static void start() throws Exception {
		TestGame.start();
		TestGame.resetGameDir();
	}

	@Test
	void launcherOnTitleAndPauseScreensOpensTheBrowserAndEscapeComesBack() throws Exception {
		class_2561 title = class_2561.method_43470("Screen");
		// The empty bodies let the mixin classes be constructed, and getSuperclass then reaches
		// the mixin that declares the injector.
		for (class_437 screen : List.of(new TitleScreenMixin(title) { }, new GameMenuScreenMixin(title) { })) {
			TestGame.onRenderThread(() -> {
				class_310 client = class_310.method_1551();
				client.method_1507(screen);
				Method injector = screen.getClass().getSuperclass().getDeclaredMethod("ingmodrinth$addLauncher", CallbackInfo.class);
				injector.setAccessible(true);
				// method_25426 is the init method the injector hooks; false makes the callback not
				// cancellable.
				injector.invoke(screen, new CallbackInfo("method_25426", false));

				IconLauncherButtonWidget launcher = assertInstanceOf(IconLauncherButtonWidget.class, screen.method_25396().getFirst());
				assertEquals(List.of(0xFFFFFFFF, 0xFFBEBEBE), List.of(iconFill(launcher, true), iconFill(launcher, false)), "the icon dims while inactive");

				screen.method_25402(launcher.method_46426() + 10, launcher.method_46427() + 10, 0);
				// 256 is GLFW's Escape, which closes the browser back to its parent.
				assertInstanceOf(ModrinthBrowserScreen.class, client.field_1755).method_25404(256, 0, 0);
				assertSame(screen, client.field_1755);
				return null;
			});
		}
	}

	private static int iconFill(IconLauncherButtonWidget launcher, boolean active) {
		BufferedImage image = new BufferedImage(class_310.WIDTH, class_310.HEIGHT, BufferedImage.TYPE_INT_ARGB);
		launcher.field_22763 = active;
		launcher.method_25394(new class_332(image), 0, 0, 0);
		// Restores active so the click that follows still reaches the button.
		launcher.field_22763 = true;
		// Samples the pixel 9 right and 4 down from the button's corner, expected on the icon:
		// white when active, 0xFFBEBEBE when inactive.
		return image.getRGB(launcher.method_46426() + 9, launcher.method_46427() + 4);
	}
}
