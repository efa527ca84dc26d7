/*
 * Puts served files into the mods, resourcepacks and shaderpacks folders and into a world's
 * datapacks folder, often under other names. It opens that world, then checks that
 * InstalledModIndex.refresh recognises content by its SHA-1 and that deleteInstalledFiles removes
 * a project's file and forgets it.
 */
package com.selvanor.ingmodrinth.client.modrinth;

import static com.selvanor.ingmodrinth.TestGame.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.selvanor.ingmodrinth.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class InstalledModIndexTest {
	/**
	 * Copies the bytes under stubs/data/files, the folder the local server serves, so their hashes
	 * match what it knows.
	 */
	private static void copy(String servedFile, Path target) throws Exception {
		Files.createDirectories(target.getParent());
		Files.copy(Path.of("stubs/data/files", servedFile), target);
	}

	@Test
	void refreshFindsInstalledContentBySha1AndDeletesAProjectsFiles() throws Exception {
		TestGame.start();
		Path gameDir = TestGame.resetGameDir();
		Path renamedBasalt = gameDir.resolve("mods/my-basalt.jar");
		copy("basalt-api-2.1.0.jar", renamedBasalt);
		// These bytes are a served jar, but the .txt copy has no id in the expected set below, and
		// neither has unknown.jar.
		copy("lantern-lib-1.4.0.jar", gameDir.resolve("mods/lantern-lib.txt"));
		Files.writeString(gameDir.resolve("mods/unknown.jar"), "not on Modrinth");
		copy("soft-glow-1.2.zip", gameDir.resolve("resourcepacks/soft-glow.zip"));
		copy("dusk-shaders-5.0.zip", gameDir.resolve("shaderpacks/dusk.zip"));
		copy("crisp-ui-3.0.zip", gameDir.resolve("saves/World/datapacks/crisp.zip"));
		// The world must be open before refresh, or crsp0015 in its datapacks folder would not be
		// found.
		class_310.method_1551().openWorld(gameDir.resolve("saves/World"));

		InstalledModIndex index = new InstalledModIndex(new ModrinthApiClient());
		assertEquals(Set.of("bslt0001", "sftg0014", "dusk0016", "crsp0015"), join(index.refresh()));
		// The file was found by its hash even though its name is my-basalt.jar.
		assertEquals(renamedBasalt, index.firstInstalledPath("bslt0001"));

		assertEquals(1, join(index.deleteInstalledFiles("bslt0001")));
		assertFalse(Files.exists(renamedBasalt));
		assertFalse(index.isInstalled("bslt0001"));
		assertNull(index.firstInstalledPath("bslt0001"));
		// Closes the world so later tests start without one.
		class_310.method_1551().openWorld(null);
	}
}
