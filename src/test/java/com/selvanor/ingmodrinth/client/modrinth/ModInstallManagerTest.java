/*
 * Tests ModInstallManager against the local server started by TestGame. It covers the order in
 * which an install writes files and the folder each content type uses, the choice of a datapack's
 * folder, which file names an uninstall matches, the config's deletion queue, and a file that
 * cannot be deleted. The API client is shared by all tests. Each test gets an emptied game folder
 * and a new manager and index.
 */
package com.selvanor.ingmodrinth.client.modrinth;

import static com.selvanor.ingmodrinth.TestGame.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.selvanor.ingmodrinth.TestGame;
import com.selvanor.ingmodrinth.config.InGameModrinthConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModInstallManagerTest {
	private static ModrinthApiClient api;
	private ModInstallManager manager;
	private Path gameDir;
	private Path mods;

	@BeforeAll
	static void start() throws Exception {
		TestGame.start();
		api = new ModrinthApiClient();
	}

	@BeforeEach
	void reset() throws Exception {
		this.gameDir = TestGame.resetGameDir();
		this.mods = this.gameDir.resolve("mods");
		this.manager = new ModInstallManager(api, new InstalledModIndex(api));
	}

	/**
	 * Builds a real install plan from a slug. Nothing counts as installed, so every required
	 * dependency is part of the plan.
	 */
	private static ModrinthModels.InstallPlan plan(String slug) throws Exception {
		return join(api.getInstallPlan(join(api.getProjectDetails(slug)), Set.of()));
	}

	private List<String> modFiles() throws Exception {
		try (Stream<Path> files = Files.list(this.mods)) {
			return files.map(file -> file.getFileName().toString()).sorted().toList();
		}
	}

	@Test
	void installsDependenciesFirstIntoEachTypesFolderAndNumbersAClash() throws Exception {
		Files.createDirectories(this.mods);
		// A file already has the name of the new version's file, so the installed copy is expected
		// as sky-lanterns-3.0.0-2.jar.
		Files.writeString(this.mods.resolve("sky-lanterns-3.0.0.jar"), "an older copy");
		// Dependencies come before the project, and Basalt API comes before Lantern Lib, which
		// needs it.
		assertEquals(List.of(this.mods.resolve("basalt-api-2.1.0.jar"), this.mods.resolve("lantern-lib-1.4.0.jar"), this.mods.resolve("sky-lanterns-3.0.0-2.jar")),
				join(this.manager.install(plan("sky-lanterns"))).installedPaths());
		// A resource pack goes to resourcepacks and a shader to shaderpacks, the folders
		// BrowseContentType names.
		assertEquals(List.of(this.gameDir.resolve("resourcepacks/soft-glow-1.2.zip")), join(this.manager.install(plan("soft-glow"))).installedPaths());
		assertEquals(List.of(this.gameDir.resolve("shaderpacks/dusk-shaders-5.0.zip")), join(this.manager.install(plan("dusk-shaders"))).installedPaths());
	}

	@Test
	void installsADatapackIntoTheFolderGivenElseTheOpenWorldElseFails() throws Exception {
		// A datapack project built by hand, with a null icon URL, because the test needs a
		// datapack.
		ModrinthModels.ModrinthProject datapack = new ModrinthModels.ModrinthProject("dtpk0001", "trail-pack", "Trail Pack", "wanderer", "", null, 0, "datapack");
		// The primary file is a .jar and the other file a .zip. Each installed name comes from
		// fileName, not from the URL.
		ModrinthModels.ModrinthVersion version = new ModrinthModels.ModrinthVersion("dtpk0001", "Trail Pack 1", "1.0", List.of(
				new ModrinthModels.ModrinthVersionFile(TestGame.fileUrl("files/old-trails-1.2.0.jar"), "trail-pack.jar", true),
				new ModrinthModels.ModrinthVersionFile(TestGame.fileUrl("files/crisp-ui-3.0.zip"), "trail-pack.zip", false)), List.of());
		ModrinthModels.InstallPlan plan = new ModrinthModels.InstallPlan(datapack, version, List.of());

		Path chosen = this.gameDir.resolve("saves/Chosen/datapacks");
		// The folder passed in is used, and the .zip is taken over the primary .jar.
		assertEquals(List.of(chosen.resolve("trail-pack.zip")), join(this.manager.install(plan, chosen)).installedPaths(), "a datapack takes its .zip");
		class_310.method_1551().openWorld(this.gameDir.resolve("saves/Open"));
		// With no folder given, the datapacks folder of the open world is used.
		assertEquals(List.of(this.gameDir.resolve("saves/Open/datapacks/trail-pack.zip")), join(this.manager.install(plan)).installedPaths());
		assertEquals(new ModInstallManager.UninstallResult(1, 0), join(this.manager.uninstall(datapack, version)), "uninstall finds the .zip too");

		class_310.method_1551().openWorld(null);
		// With no world open, the install fails. The message sits two causes below the
		// ExecutionException.
		ExecutionException failure = assertThrows(ExecutionException.class, () -> join(this.manager.install(plan)));
		assertEquals("Open a singleplayer world to install datapacks.", failure.getCause().getCause().getMessage());
	}

	@Test
	void uninstallDeletesTheFileAndItsNumberedCopiesOnly() throws Exception {
		ModrinthModels.InstallPlan basalt = plan("basalt-api");
		// A missing mods folder gives a count of zero rather than an error.
		assertEquals(new ModInstallManager.UninstallResult(0, 0), join(this.manager.uninstall(basalt.project(), basalt.version())), "no mods folder");

		Files.createDirectories(this.mods);
		// The exact name and a copy numbered -2 match. The -bar suffix is not digits, so that file
		// must survive.
		for (String name : List.of("basalt-api-2.1.0.jar", "basalt-api-2.1.0-2.jar", "basalt-api-2.1.0-bar.jar")) {
			Files.writeString(this.mods.resolve(name), name);
		}
		assertEquals(new ModInstallManager.UninstallResult(2, 0), join(this.manager.uninstall(basalt.project(), basalt.version())));
		assertEquals(List.of("basalt-api-2.1.0-bar.jar"), modFiles());
	}

	@Test
	void queuedDeletionsMatchTheVersionsFileAndNumberedCopies() throws Exception {
		ModrinthModels.InstallPlan basalt = plan("basalt-api");
		// A queued path with a suffix that is not a number does not count as this version's file,
		// but -4 below does.
		InGameModrinthConfig.queueDeletion(this.mods.resolve("basalt-api-2.1.0-bar.jar"));
		assertFalse(this.manager.hasQueuedDeletion(basalt.project(), basalt.version()));
		InGameModrinthConfig.queueDeletion(this.mods.resolve("basalt-api-2.1.0-4.jar"));
		assertTrue(this.manager.hasQueuedDeletion(basalt.project(), basalt.version()));

		this.manager.recoverQueuedDeletion(basalt.project(), basalt.version());
		assertFalse(this.manager.hasQueuedDeletion(basalt.project(), basalt.version()));
		// Recovering removes only the matching entry, and the test then clears the other from the
		// static queue.
		assertEquals(List.of(this.mods.resolve("basalt-api-2.1.0-bar.jar").toString()), InGameModrinthConfig.pendingDeletionPaths());
		InGameModrinthConfig.recoverDeletion(this.mods.resolve("basalt-api-2.1.0-bar.jar"));
	}

	/**
	 * Runs only where chattr can make a file immutable, the one way to keep root from deleting it.
	 */
	@Test
	void aFileThatCannotBeDeletedIsQueuedAndHandedToPowershell() throws Exception {
		ModrinthModels.InstallPlan basalt = plan("basalt-api");
		Path locked = Files.createDirectories(this.mods).resolve("basalt-api-2.1.0-3.jar");
		Files.writeString(locked, "locked");
		// The test deletes the log first, so an earlier run cannot satisfy the wait below.
		Path log = Path.of("target/standin.log");
		Files.deleteIfExists(log);
		// assumeTrue skips the test, rather than failing it, where chattr is missing or refuses.
		assumeTrue(new ProcessBuilder("chattr", "+i", locked.toString()).start().waitFor() == 0);
		try {
			// The result is zero files deleted and one queued. The test then waits up to 10 s for
			// the log to record a Remove-Item command for the locked path.
			assertEquals(new ModInstallManager.UninstallResult(0, 1), join(this.manager.uninstall(basalt.project(), basalt.version())));
			assertTrue(this.manager.hasQueuedDeletion(basalt.project(), basalt.version()));
			TestGame.await(() -> {
				try {
					return Files.exists(log) && Files.readString(log).contains("Remove-Item -LiteralPath '" + locked + "'");
				} catch (java.io.IOException exception) {
					return false;
				}
			});
		} finally {
			// Runs even when the test fails. It clears the immutable flag so the next resetGameDir
			// can delete the file, and it removes the queue entry from the shared config.
			new ProcessBuilder("chattr", "-i", locked.toString()).start().waitFor();
			this.manager.recoverQueuedDeletion(basalt.project(), basalt.version());
		}
	}
}
