/*
 * Tests IconTextureCache by drawing icons into an offscreen 32 px image on the render thread and
 * reading its top left pixel. The first draw of each URL shows the placeholder while the icon
 * loads. PNG, WebP and SVG icons then each show their own corner colour, and a URL that fails to
 * load keeps the placeholder after its load has ended.
 */
package com.selvanor.ingmodrinth.client.render;

import static com.selvanor.ingmodrinth.TestGame.onRenderThread;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvanor.ingmodrinth.TestGame;
import com.selvanor.ingmodrinth.client.modrinth.ModrinthApiClient;

import java.awt.image.BufferedImage;
import java.util.Map;

import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

class IconTextureCacheTest {
	/**
	 * The corner pixel that every placeholder draw is expected to show.
	 */
	private static final int PLACEHOLDER_BORDER = 0xFF5F6770;

	/** The top left pixel of the icon drawn at 32 px. */
	private static int corner(IconTextureCache cache, String url) throws Exception {
		// A new image for each call, so no earlier draw can show through.
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		return onRenderThread(() -> {
			cache.drawIcon(new class_332(image), url, 0, 0, 32);
			return image.getRGB(0, 0);
		});
	}

	@Test
	void pngWebpAndSvgIconsBecomeTexturesAndAFailedOneKeepsThePlaceholder() throws Exception {
		TestGame.start();
		IconTextureCache cache = new IconTextureCache(new ModrinthApiClient());
		Map<String, Integer> corners = Map.of(
				TestGame.fileUrl("icons/basalt-api.png"), 0xFF787E8A,
				TestGame.fileUrl("icons/lantern-lib.webp"), 0xFF1E4632,
				TestGame.fileUrl("icons/sky-lanterns.svg"), 0xFF1B2A4A);
		String missing = TestGame.fileUrl("icons/missing.png");

		// The first draw of each URL starts its load and still shows the placeholder.
		for (String url : corners.keySet()) {
			assertEquals(PLACEHOLDER_BORDER, corner(cache, url), "the placeholder while loading");
		}
		assertEquals(PLACEHOLDER_BORDER, corner(cache, missing));
		for (Map.Entry<String, Integer> icon : corners.entrySet()) {
			// Waits, up to the 10 s of TestGame.await, until the icon's corner shows that icon's
			// expected colour.
			TestGame.await(() -> {
				try {
					return corner(cache, icon.getKey()) == icon.getValue();
				} catch (Exception exception) {
					throw new AssertionError(exception);
				}
			});
		}
		// Reads the private pendingIcons map by reflection, because the wait below must know when
		// the failed load has finished.
		Map<String, ?> loads = TestGame.field(cache, "pendingIcons");
		TestGame.await(() -> !loads.containsKey(missing));
		// The finished but failed load still draws the placeholder.
		assertEquals(PLACEHOLDER_BORDER, corner(cache, missing));
	}
}
