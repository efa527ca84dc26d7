/*
 * Keeps an index of which Modrinth projects are installed locally. refresh hashes files on one
 * background thread, and those files come from mods, resource packs, shader packs and the open
 * world's datapacks. It then sends the hashes to the API client and swaps in a new project-id set
 * and project-to-paths map. Install code can add entries between refreshes through markInstalled
 * and rememberInstalledPath. deleteInstalledFiles removes a project's recorded files and drops the
 * project from both fields once at least one file was deleted.
 */
package com.selvanor.ingmodrinth.client.modrinth;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Tracks installed Modrinth projects by SHA-1 hashing local files and asking the API which
 * projects those hashes belong to. Both fields are always replaced whole by immutable copies and
 * never mutated, so each volatile read gives a consistent snapshot on any thread. Writers hold the
 * index's lock, so no update is lost between a read and its replacement.
 */
public final class InstalledModIndex {
	/**
	 * One daemon worker runs all scanning and deleting, so these disk jobs run one at a time and
	 * never keep the JVM alive at exit.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "InGame-Modrinth-Installed");
		thread.setDaemon(true);
		return thread;
	});

	private final ModrinthApiClient apiClient;
	/**
	 * Starts empty, so isInstalled is false for everything until a refresh or markInstalled adds
	 * ids.
	 */
	private volatile Set<String> installedProjectIds = Set.of();
	/**
	 * Maps each project id to its local files, and each list keeps the order in which its files
	 * were matched.
	 */
	private volatile Map<String, List<Path>> installedProjectPaths = Map.of();

	public InstalledModIndex(ModrinthApiClient apiClient) {
		this.apiClient = apiClient;
	}

	/**
	 * Chains three steps: scan and hash on EXECUTOR, send the hash list to the API client, then
	 * regroup the answer by project. A failure in the scan or the lookup fails the returned future
	 * and leaves both fields as they were.
	 */
	public CompletableFuture<Set<String>> refresh() {
		return CompletableFuture.supplyAsync(this::scanLocalFilesByHash, EXECUTOR)
				.thenCompose(filesByHash -> this.apiClient.lookupInstalledProjects(new ArrayList<>(filesByHash.keySet()))
						.thenApply(projectsByHash -> mapProjectsToFiles(filesByHash, projectsByHash)))
				.thenApply(filesByProject -> {
					Set<String> projectIds = new HashSet<>();
					Map<String, List<Path>> projectPaths = new LinkedHashMap<>();

					filesByProject.forEach((projectId, paths) -> {
						// Null or blank ids are dropped so they never reach the published set.
						if (projectId != null && !projectId.isBlank()) {
							projectIds.add(projectId);
							projectPaths.put(projectId, List.copyOf(paths));
						}
					});

					// Both fields are written under one lock so markInstalled and the other
					// writers cannot slip between the two writes. The new values replace the old
					// ones outright rather than merging with them.
					synchronized (this) {
						this.installedProjectIds = Set.copyOf(projectIds);
						this.installedProjectPaths = Map.copyOf(projectPaths);
						return this.installedProjectIds;
					}
				});
	}

	/**
	 * Reads the current snapshot without locking.
	 */
	public boolean isInstalled(String projectId) {
		return this.installedProjectIds.contains(projectId);
	}

	public Set<String> installedProjectIds() {
		return this.installedProjectIds;
	}

	/**
	 * Only the id set changes, so firstInstalledPath stays null for this id unless
	 * rememberInstalledPath is also called.
	 */
	public synchronized void markInstalled(String projectId) {
		Set<String> updated = new HashSet<>(this.installedProjectIds);
		updated.add(projectId);
		this.installedProjectIds = Set.copyOf(updated);
	}

	public synchronized void rememberInstalledPath(String projectId, Path path) {
		Map<String, List<Path>> updated = new LinkedHashMap<>(this.installedProjectPaths);
		List<Path> paths = new ArrayList<>(updated.getOrDefault(projectId, List.of()));
		// A path already listed leaves both fields unchanged, so repeating a call with the same
		// path has no effect.
		if (!paths.contains(path)) {
			paths.add(path);
			updated.put(projectId, List.copyOf(paths));
			this.installedProjectPaths = Map.copyOf(updated);
		}
	}

	public Path firstInstalledPath(String projectId) {
		List<Path> paths = this.installedProjectPaths.get(projectId);
		// Returns null when no paths are recorded for the project or its list is empty.
		return paths == null || paths.isEmpty() ? null : paths.getFirst();
	}

	public CompletableFuture<Integer> deleteInstalledFiles(String projectId) {
		// Uses the path list read at call time, and an unknown project completes at once with 0.
		List<Path> files = this.installedProjectPaths.getOrDefault(projectId, List.of());
		if (files.isEmpty()) {
			return CompletableFuture.completedFuture(0);
		}

		return CompletableFuture.supplyAsync(() -> {
			int deletedCount = 0;
			for (Path file : files) {
				try {
					if (Files.deleteIfExists(file)) {
						deletedCount++;
					}
				} catch (IOException exception) {
					// The first file that cannot be deleted fails the future, while files deleted
					// before it stay deleted and the index is left unchanged.
					throw new CompletionException(new IOException("Failed to delete " + file.getFileName(), exception));
				}
			}

			return deletedCount;
		}, EXECUTOR).thenApply(deletedCount -> {
			// The project leaves the index only when a file was actually removed, so if every file
			// was already gone the count is 0 and its entries remain.
			if (deletedCount > 0) {
				synchronized (this) {
					Set<String> updatedIds = new HashSet<>(this.installedProjectIds);
					updatedIds.remove(projectId);
					this.installedProjectIds = Set.copyOf(updatedIds);

					Map<String, List<Path>> updatedPaths = new LinkedHashMap<>(this.installedProjectPaths);
					updatedPaths.remove(projectId);
					this.installedProjectPaths = Map.copyOf(updatedPaths);
				}
			}

			return deletedCount;
		});
	}

	/**
	 * Runs on EXECUTOR. When two files have the same hash, the one listed later overwrites the
	 * earlier one, so only one path per hash reaches the lookup.
	 */
	private Map<String, Path> scanLocalFilesByHash() {
		try {
			Map<String, Path> filesByHash = new LinkedHashMap<>();
			Path gameDir = FabricLoader.getInstance().getGameDir();
			collectFileHashes(gameDir.resolve("mods"), filesByHash, Set.of(".jar"));
			collectFileHashes(gameDir.resolve("resourcepacks"), filesByHash, Set.of(".zip", ".jar"));
			collectFileHashes(gameDir.resolve("shaderpacks"), filesByHash, Set.of(".zip", ".jar"));

			// Datapacks of the currently open singleplayer world, if any
			MinecraftServer server = class_310.method_1551().method_1576();
			if (server != null) {
				collectFileHashes(server.method_27050(class_5218.field_24186), filesByHash, Set.of(".zip", ".jar"));
			}

			return Map.copyOf(filesByHash);
		} catch (IOException exception) {
			// Wrapping the error in CompletionException lets it leave supplyAsync as the cause of
			// the failed future.
			throw new CompletionException(new IOException("Failed to scan installed content", exception));
		}
	}

	/**
	 * Inverts hash-to-project into project-to-files. For example, if hashes a and b both map to
	 * project P, then P gets the path of a followed by the path of b. Returned hashes that were
	 * never scanned are skipped, as are entries with blank ids.
	 */
	private Map<String, List<Path>> mapProjectsToFiles(Map<String, Path> filesByHash, Map<String, String> projectsByHash) {
		Map<String, List<Path>> projectFiles = new LinkedHashMap<>();

		for (Map.Entry<String, String> entry : projectsByHash.entrySet()) {
			String projectId = entry.getValue();
			Path path = filesByHash.get(entry.getKey());
			if (projectId == null || projectId.isBlank() || path == null) {
				continue;
			}

			projectFiles.computeIfAbsent(projectId, ignored -> new ArrayList<>()).add(path);
		}

		return projectFiles;
	}

	/**
	 * Only direct children of the directory are hashed, and a missing directory adds nothing.
	 */
	private void collectFileHashes(Path directory, Map<String, Path> filesByHash, Set<String> allowedExtensions) throws IOException {
		if (!Files.isDirectory(directory)) {
			return;
		}

		// The try-with-resources closes the directory stream that Files.list opens.
		try (Stream<Path> paths = Files.list(directory)) {
			paths.filter(Files::isRegularFile)
					.filter(path -> hasAllowedExtension(path, allowedExtensions))
					.forEach(path -> filesByHash.put(sha1(path), path));
		}
	}

	private boolean hasAllowedExtension(Path path, Set<String> allowedExtensions) {
		// Lower-casing the name makes the extension match ignore case, so MOD.JAR counts as a
		// .jar.
		String fileName = path.getFileName().toString().toLowerCase();
		for (String extension : allowedExtensions) {
			if (fileName.endsWith(extension)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Feeds the file through SHA-1 in 8 KB chunks so it is never held in memory whole, and returns
	 * 40 lowercase hex characters.
	 */
	private String sha1(Path path) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			try (InputStream inputStream = Files.newInputStream(path)) {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = inputStream.read(buffer)) >= 0) {
					// A zero-length read is skipped, and only -1 ends the loop.
					if (read > 0) {
						digest.update(buffer, 0, read);
					}
				}
			}

			byte[] hash = digest.digest();
			StringBuilder builder = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// The %02x format keeps leading zeros and prints a negative byte unsigned, so 10
				// becomes 0a and -1 becomes ff.
				builder.append(String.format("%02x", b));
			}

			return builder.toString();
		} catch (IOException | NoSuchAlgorithmException exception) {
			throw new CompletionException(new IOException("Failed hashing " + path.getFileName(), exception));
		}
	}
}
