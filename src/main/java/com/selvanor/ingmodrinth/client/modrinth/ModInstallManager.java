/*
 * Downloads Modrinth versions into the matching game folder and removes them again. install queues
 * the plan's missing dependencies and then the requested project, and installs them in turn on one
 * future chain, skipping any project the index already reports as installed. The folder is chosen
 * by project type, and datapacks go to an override path or to the open world's datapack folder.
 * uninstall deletes the version's file and its numbered copies. Files that cannot be deleted are
 * recorded in the config and handed to a background PowerShell process, and the queued-deletion
 * methods look those records up again.
 */
package com.selvanor.ingmodrinth.client.modrinth;

import com.selvanor.ingmodrinth.config.InGameModrinthConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_5218;

public final class ModInstallManager {

	private final ModrinthApiClient apiClient;
	private final InstalledModIndex installedModIndex;

	public ModInstallManager(ModrinthApiClient apiClient, InstalledModIndex installedModIndex) {
		this.apiClient = apiClient;
		this.installedModIndex = installedModIndex;
	}

	public CompletableFuture<InstallResult> install(ModrinthModels.InstallPlan plan) {
		// Passing no override sends datapacks to the open world's folder.
		return install(plan, null);
	}

	public CompletableFuture<InstallResult> install(ModrinthModels.InstallPlan plan, Path datapackTargetOverride) {
		// A null plan gives an already failed future instead of throwing.
		if (plan == null) {
			return CompletableFuture.failedFuture(new IllegalStateException("Install details are not ready yet."));
		}

		// Dependencies come first and the requested project last, which is how the last index
		// identifies it below.
		List<ModrinthModels.InstallableComponent> queue = new ArrayList<>(plan.missingDependencies());
		queue.add(new ModrinthModels.InstallableComponent(plan.project(), plan.version()));

		List<Path> installedPaths = new ArrayList<>();
		// Each step is composed onto the previous one, so components install one after another,
		// and a failing step skips all later ones.
		CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);

		for (int index = 0; index < queue.size(); index++) {
			ModrinthModels.InstallableComponent component = queue.get(index);
			// Only the requested project itself goes to the override target, dependencies keep their defaults
			Path targetOverride = datapackTargetOverride != null && index == queue.size() - 1 ? datapackTargetOverride : null;
			chain = chain.thenCompose(ignored -> this.installComponent(component, targetOverride).thenAccept(path -> {
				// A skipped component yields null and is left out of the result.
				if (path != null) {
					installedPaths.add(path);
				}
			}));
		}

		// If any step fails, the caller gets only the failure, and files written by earlier steps
		// remain on disk.
		return chain.thenApply(ignored -> new InstallResult(installedPaths));
	}

	/**
	 * Deletes the version's installed file and its numbered copies from the project's folder. A
	 * missing folder gives zero counts. For datapacks with no open world the future fails.
	 */
	public CompletableFuture<UninstallResult> uninstall(ModrinthModels.ModrinthProject project, ModrinthModels.ModrinthVersion version) {
		if (project == null || version == null) {
			return CompletableFuture.failedFuture(new IllegalStateException("Delete details are not ready yet."));
		}

		// Runs on the default async pool rather than the index's executor.
		return CompletableFuture.supplyAsync(() -> {
			try {
				Path targetDir = resolveTargetDirectory(project);
				if (!Files.isDirectory(targetDir)) {
					return new UninstallResult(0, 0);
				}

				// Chooses the file the same way install does, so for a datapack this targets its
				// first .zip.
				ModrinthModels.ModrinthVersionFile file = this.preferredFile(new ModrinthModels.InstallableComponent(project, version));
				return deleteMatchingFiles(targetDir, file.fileName());
			} catch (IOException exception) {
				throw new CompletionException(new IOException("Failed to delete " + project.title(), exception));
			}
		});
	}

	public boolean hasQueuedDeletion(ModrinthModels.ModrinthProject project, ModrinthModels.ModrinthVersion version) {
		// True when the config still lists a pending deletion whose file name matches this
		// version's file or one of its numbered copies.
		return !queuedDeletionPaths(project, version).isEmpty();
	}

	public void recoverQueuedDeletion(ModrinthModels.ModrinthProject project, ModrinthModels.ModrinthVersion version) {
		// When nothing matches, no recovery call is made.
		for (Path path : queuedDeletionPaths(project, version)) {
			InGameModrinthConfig.recoverDeletion(path);
		}
	}

	private CompletableFuture<Path> installComponent(ModrinthModels.InstallableComponent component, Path datapackTargetOverride) {
		// An already installed project resolves to null and counts as skipped. This method marks
		// only mod projects as installed, so other types are looked up again unless a refresh
		// found them.
		if (this.installedModIndex.isInstalled(component.project().projectId())) {
			return CompletableFuture.completedFuture(null);
		}

		ModrinthModels.ModrinthVersionFile file = this.preferredFile(component);
		return this.apiClient.downloadBytes(file.url()).thenApply(bytes -> {
			try {
				Path targetDir = this.resolveTargetDirectory(component.project(), datapackTargetOverride);
				// The folder is created first, for example mods in a fresh game directory, so that
				// the name check and the write can succeed.
				Files.createDirectories(targetDir);
				Path target = this.resolveTargetPath(targetDir, file.fileName());
				// With CREATE_NEW the write fails rather than overwriting if a file appeared at
				// the chosen name after resolveTargetPath checked it.
				Files.write(target, bytes, StandardOpenOption.CREATE_NEW);
				if ("mod".equals(component.project().projectType())) {
					this.installedModIndex.markInstalled(component.project().projectId());
				}
				return target;
			} catch (IOException exception) {
				// The exception fails this component's future and, through the chain, the whole
				// install.
				throw new RuntimeException("Failed to install " + component.project().title(), exception);
			}
		});
	}

	private Path resolveTargetDirectory(ModrinthModels.ModrinthProject project) throws IOException {
		return resolveTargetDirectory(project, null);
	}

	private Path resolveTargetDirectory(ModrinthModels.ModrinthProject project, Path datapackTargetOverride) throws IOException {
		Path gameDir = FabricLoader.getInstance().getGameDir();
		return switch (project.projectType()) {
			case "resourcepack" -> gameDir.resolve("resourcepacks");
			case "shader" -> gameDir.resolve("shaderpacks");
			case "datapack" -> {
				// An override wins even when no world is open.
				if (datapackTargetOverride != null) {
					yield datapackTargetOverride;
				}

				class_310 client = class_310.method_1551();
				if (client.method_1576() == null) {
					throw new IOException("Open a singleplayer world to install datapacks.");
				}

				yield client.method_1576().method_27050(class_5218.field_24186);
			}
			// Any other type, mod included, goes to the mods folder.
			default -> gameDir.resolve("mods");
		};
	}

	private Path resolveTargetPath(Path targetDir, String fileName) throws IOException {
		// Only the last segment of the name is kept, so sub/x.jar becomes x.jar. The startsWith
		// check then rejects a name such as .., which would resolve outside the folder.
		String safeFileName = Path.of(fileName).getFileName().toString();
		Path normalizedTargetDir = targetDir.toAbsolutePath().normalize();
		Path preferred = normalizedTargetDir.resolve(safeFileName).normalize();
		if (!preferred.startsWith(normalizedTargetDir)) {
			throw new IOException("Invalid file name " + fileName);
		}

		if (!Files.exists(preferred)) {
			return preferred;
		}

		// A taken name gets a numbered variant: if example.jar exists, example-2.jar is tried
		// next, then example-3.jar, and so on.
		String baseName = safeFileName;
		String extension = "";
		int extensionIndex = safeFileName.lastIndexOf('.');
		// A dot at index 0, as in .hidden, is not treated as an extension, so the copy becomes
		// .hidden-2.
		if (extensionIndex > 0) {
			baseName = safeFileName.substring(0, extensionIndex);
			extension = safeFileName.substring(extensionIndex);
		}

		for (int i = 2; i < 1000; i++) {
			Path candidate = targetDir.resolve(baseName + "-" + i + extension);
			if (!Files.exists(candidate)) {
				return candidate;
			}
		}

		// The install fails once all 998 numbered candidates, from -2 to -999, are taken.
		throw new IOException("Could not find a free file name for " + fileName);
	}

	/**
	 * For a datapack, picks the first file ending in .zip in any case and falls back to the
	 * primary file. Every other type uses the primary file.
	 */
	private ModrinthModels.ModrinthVersionFile preferredFile(ModrinthModels.InstallableComponent component) {
		if ("datapack".equals(component.project().projectType())) {
			return component.version().files().stream()
					.filter(file -> file.fileName().toLowerCase().endsWith(".zip"))
					.findFirst()
					.orElse(component.version().primaryFile());
		}

		return component.version().primaryFile();
	}

	/**
	 * Matches the exact name or the base-N.ext copies made by resolveTargetPath. For pack.zip it
	 * deletes pack.zip and pack-2.zip but not pack-old.zip or pack-2.jar.
	 */
	private UninstallResult deleteMatchingFiles(Path targetDir, String fileName) throws IOException {
		String safeFileName = Path.of(fileName).getFileName().toString();
		String baseName = safeFileName;
		String extension = "";
		int extensionIndex = safeFileName.lastIndexOf('.');
		if (extensionIndex > 0) {
			baseName = safeFileName.substring(0, extensionIndex);
			extension = safeFileName.substring(extensionIndex);
		}

		int deletedCount = 0;
		int scheduledCount = 0;
		try (Stream<Path> paths = Files.list(targetDir)) {
			// The listing is collected to a list before any file is deleted.
			for (Path path : paths.filter(Files::isRegularFile).toList()) {
				String candidateName = path.getFileName().toString();
				// Pattern.quote keeps dots and other special characters in the name literal, so
				// only a hyphen and digits may follow the base.
				if (!candidateName.equals(safeFileName) && !candidateName.matches(Pattern.quote(baseName) + "-\\d+" + Pattern.quote(extension))) {
					continue;
				}

				try {
					if (Files.deleteIfExists(path)) {
						deletedCount++;
					}
				} catch (IOException exception) {
					// A file that cannot be deleted now is queued for removal after exit. Only if
					// queuing also fails does the whole uninstall fail, and files deleted before
					// that point stay deleted.
					if (scheduleDeleteAfterExit(path)) {
						scheduledCount++;
					} else {
						throw new IOException("Failed to delete " + candidateName, exception);
					}
				}
			}
		}

		return new UninstallResult(deletedCount, scheduledCount);
	}

	// Files still locked by the running game are removed by a background PowerShell once javaw has exited
	private boolean scheduleDeleteAfterExit(Path path) {
		try {
			String normalizedPath = path.toAbsolutePath().normalize().toString();
			// The path is recorded in the config before PowerShell starts, so it stays listed even
			// when starting the process fails and false is returned.
			InGameModrinthConfig.queueDeletion(path);
			// Single quotes in the path are doubled to escape them inside PowerShell's
			// single-quoted strings. The script waits three seconds, checks every two seconds
			// until no javaw process remains, and then force-removes the file if it still exists.
			new ProcessBuilder(
					"powershell.exe",
					"-WindowStyle",
					"Hidden",
					"-Command",
					"Start-Sleep -Seconds 3; while (Get-Process javaw -ErrorAction SilentlyContinue) { Start-Sleep -Seconds 2 }; "
							+ "if (Test-Path -LiteralPath '" + normalizedPath.replace("'", "''") + "') { Remove-Item -LiteralPath '"
							+ normalizedPath.replace("'", "''") + "' -Force -ErrorAction SilentlyContinue };"
			).start();
			return true;
		} catch (IOException exception) {
			// Only a failure to start the process counts as not scheduled, and whether the script
			// later succeeds is not tracked.
			return false;
		}
	}

	private List<Path> queuedDeletionPaths(ModrinthModels.ModrinthProject project, ModrinthModels.ModrinthVersion version) {
		if (project == null || version == null) {
			return List.of();
		}

		// Applies the same name rule as deleteMatchingFiles to the config's pending list, so a
		// queued path in any folder matches by its file name alone.
		String safeFileName = Path.of(this.preferredFile(new ModrinthModels.InstallableComponent(project, version)).fileName()).getFileName().toString();
		String baseName = safeFileName;
		String extension = "";
		int extensionIndex = safeFileName.lastIndexOf('.');
		if (extensionIndex > 0) {
			baseName = safeFileName.substring(0, extensionIndex);
			extension = safeFileName.substring(extensionIndex);
		}

		List<Path> matches = new ArrayList<>();
		for (String queued : InGameModrinthConfig.pendingDeletionPaths()) {
			Path queuedPath = Path.of(queued);
			String candidateName = queuedPath.getFileName().toString();
			if (candidateName.equals(safeFileName) || candidateName.matches(Pattern.quote(baseName) + "-\\d+" + Pattern.quote(extension))) {
				matches.add(queuedPath);
			}
		}

		return matches;
	}

	public record InstallResult(List<Path> installedPaths) {
		/**
		 * Counts only files actually written, and skipped components are not included.
		 */
		public int installedCount() {
			return this.installedPaths.size();
		}
	}

	public record UninstallResult(int deletedCount, int scheduledCount) {
		public int affectedCount() {
			// Adds the files deleted now to those queued for deletion after exit.
			return this.deletedCount + this.scheduledCount;
		}
	}
}
