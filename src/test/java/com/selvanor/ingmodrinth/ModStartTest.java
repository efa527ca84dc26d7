/*
 * Checks what launching the mod through ExampleHost does with config/ingmodrinth.json. The first
 * launch writes default values, and a later launch reads edited values back and drops queued
 * deletion paths whose files are gone. A config that cannot be parsed falls back to the defaults.
 * Each test first empties the game folder with TestGame.resetGameDir, so no config exists before
 * the first launch.
 */
package com.selvanor.ingmodrinth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selvanor.ingmodrinth.config.InGameModrinthConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.ExampleHost;

class ModStartTest {
	@Test
	void entrypointsWriteDefaultConfigThenReadItBackPruningGoneFiles() throws Exception {
		Path gameDir = TestGame.resetGameDir();
		Path config = gameDir.resolve("config/ingmodrinth.json");

		ExampleHost.launchMod();
		JsonObject written = new Gson().fromJson(Files.readString(config), JsonObject.class);
		assertTrue(written.get("installConfirmation").getAsBoolean());
		// A fresh config has an empty deletion queue.
		assertEquals(0, written.getAsJsonArray("pendingDeletionPaths").size());

		Path lockedFile = Files.createFile(gameDir.resolve("locked.jar"));
		Path goneFile = gameDir.resolve("gone.jar");
		// Only lockedFile exists on disk, so after the next launch the queue keeps it and drops
		// goneFile.
		Files.writeString(config, new Gson().toJson(Map.of("installConfirmation", false, "pendingDeletionPaths", List.of(lockedFile.toString(), goneFile.toString()))));
		ExampleHost.launchMod();
		assertFalse(InGameModrinthConfig.installConfirmation());
		assertEquals(List.of(lockedFile.toString()), InGameModrinthConfig.pendingDeletionPaths());
		// InGameModrinthConfig keeps its state behind static methods, so the test restores the
		// confirmation flag and dequeues lockedFile before later tests run.
		InGameModrinthConfig.setInstallConfirmation(true);
		InGameModrinthConfig.recoverDeletion(lockedFile);
	}

	@Test
	void aTruncatedConfigStartsWithTheDefaults() throws Exception {
		Path config = Files.createDirectories(TestGame.resetGameDir().resolve("config")).resolve("ingmodrinth.json");
		// The JSON stops after a comma, so it cannot be parsed, and the false value in it must not
		// take effect.
		Files.writeString(config, "{\"installConfirmation\": false,");

		ExampleHost.launchMod();
		assertTrue(InGameModrinthConfig.installConfirmation());
	}
}
