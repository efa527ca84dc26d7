/*
 * Checks the screen that lists the world folders under saves, sorted by name without regard to
 * case, and hands the chosen world's datapacks folder to a callback. Each test resets the game
 * folder, opens the screen on the render thread through open(), and reads it back through its
 * child widgets' labels and through the pixels drawn where the no-worlds message goes.
 */
package com.selvanor.ingmodrinth.client.screen;

import static com.selvanor.ingmodrinth.TestGame.onRenderThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvanor.ingmodrinth.TestGame;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_442;

import org.junit.jupiter.api.Test;

class DatapackWorldSelectScreenTest {
	private final class_310 client = class_310.method_1551();
	private final class_442 titleScreen = new class_442();
	/**
	 * Filled by the screen's callback, so the test can read which folder it handed on.
	 */
	private final AtomicReference<Path> selected = new AtomicReference<>();

	private DatapackWorldSelectScreen open() throws Exception {
		return onRenderThread(() -> {
			DatapackWorldSelectScreen screen = new DatapackWorldSelectScreen(this.titleScreen, this.selected::set);
			this.client.method_1507(screen);
			return screen;
		});
	}

	private static List<String> labels(DatapackWorldSelectScreen screen) {
		return screen.method_25396().stream().map(child -> child.method_25369().getString()).toList();
	}

	/** Whether anything is drawn on the line where the no-worlds message goes. */
	private static boolean drawsNoWorldsLine(DatapackWorldSelectScreen screen) throws Exception {
		// Renders the whole 854 by 480 window, then compares the band x 300 to 553, y 230 to 239
		// with the top-left pixel, taken as background; any pixel that differs counts as drawn.
		BufferedImage image = new BufferedImage(class_310.WIDTH, class_310.HEIGHT, BufferedImage.TYPE_INT_ARGB);
		onRenderThread(() -> {
			screen.method_25394(new class_332(image), 0, 0, 0);
			return null;
		});
		for (int x = 300; x < 554; x++) {
			for (int y = 230; y < 240; y++) {
				if (image.getRGB(x, y) != image.getRGB(0, 0)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void listsWorldsByNameIgnoringCaseAndHandsOnTheirDatapacksFolder() throws Exception {
		Path saves = TestGame.resetGameDir().resolve("saves");
		Files.createDirectories(saves.resolve("beta"));
		Files.createDirectories(saves.resolve("Alpha"));
		Files.writeString(saves.resolve("notes.txt"), "not a world");

		DatapackWorldSelectScreen screen = open();
		// Only folders become rows, so notes.txt is left out; Alpha sorts before beta despite its
		// capital, and Done comes last.
		assertEquals(List.of("Alpha", "beta", "Done"), labels(screen));
		assertFalse(drawsNoWorldsLine(screen));
		onRenderThread(() -> {
			TestGame.press(screen, "beta");
			TestGame.press(screen, "Done");
			return null;
		});
		// Choosing beta and then Done yields saves/beta/datapacks and goes back to the parent
		// screen given to the constructor.
		assertEquals(saves.resolve("beta/datapacks"), this.selected.get());
		assertSame(this.titleScreen, this.client.field_1755);
	}

	@Test
	void saysSoWhenThereAreNoWorlds() throws Exception {
		TestGame.resetGameDir();
		DatapackWorldSelectScreen screen = open();
		assertEquals(List.of("Done"), labels(screen));
		assertTrue(drawsNoWorldsLine(screen), "No worlds found in saves.");
	}
}
