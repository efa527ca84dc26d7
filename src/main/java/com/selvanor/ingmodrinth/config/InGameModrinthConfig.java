/*
 * Keeps a pretty-printed JSON settings file in the loader's config directory, holding an
 * install-confirmation flag and a list of paths queued for deletion. load replaces the single
 * static ConfigData, writing defaults when the file is absent and falling back to defaults on any
 * read or parse error. Every mutator that changes state calls save at once, rewriting the whole
 * file. Paths are kept as absolute, normalized strings so queueing, recovering and lookup compare
 * the same form.
 */
package com.selvanor.ingmodrinth.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.selvanor.ingmodrinth.InGameModrinth;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

public final class InGameModrinthConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("ingmodrinth.json");
	private static ConfigData data = new ConfigData();

	private InGameModrinthConfig() {
	}

	public static void load() {
		if (!Files.exists(CONFIG_PATH)) {
			// On first run data still holds the defaults, so this creates the file with them.
			save();
			return;
		}

		try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
			ConfigData loaded = GSON.fromJson(reader, ConfigData.class);
			// Gson yields null for an empty file, which would otherwise leave data null.
			data = loaded == null ? new ConfigData() : loaded;
			// Entries whose file is already gone are dropped, but only in memory until the next
			// save rewrites the file.
			data.pendingDeletionPaths.removeIf(path -> !Files.exists(Path.of(path)));
		} catch (IOException | JsonParseException exception) {
			InGameModrinth.LOGGER.warn("Failed to load config {}, using defaults", CONFIG_PATH, exception);
			data = new ConfigData();
		}
	}

	public static void save() {
		try {
			Files.createDirectories(CONFIG_PATH.getParent());
			try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
				GSON.toJson(data, writer);
			}
		} catch (IOException exception) {
			InGameModrinth.LOGGER.warn("Failed to save config {}", CONFIG_PATH, exception);
		}
	}

	public static boolean installConfirmation() {
		return data.installConfirmation;
	}

	public static void setInstallConfirmation(boolean enabled) {
		data.installConfirmation = enabled;
		save();
	}

	public static List<String> pendingDeletionPaths() {
		// An immutable copy, so callers cannot change the queue without going through the methods
		// that save.
		return List.copyOf(data.pendingDeletionPaths);
	}

	public static void queueDeletion(Path path) {
		String normalized = path.toAbsolutePath().normalize().toString();
		// The check keeps the list free of duplicates and skips a needless save.
		if (!data.pendingDeletionPaths.contains(normalized)) {
			data.pendingDeletionPaths.add(normalized);
			save();
		}
	}

	public static void recoverDeletion(Path path) {
		// The file is rewritten only when an entry was actually removed.
		if (data.pendingDeletionPaths.remove(path.toAbsolutePath().normalize().toString())) {
			save();
		}
	}

	public static boolean isQueuedForDeletion(Path path) {
		return data.pendingDeletionPaths.contains(path.toAbsolutePath().normalize().toString());
	}

	private static final class ConfigData {
		private boolean installConfirmation = true;
		private List<String> pendingDeletionPaths = new ArrayList<>();
	}
}
