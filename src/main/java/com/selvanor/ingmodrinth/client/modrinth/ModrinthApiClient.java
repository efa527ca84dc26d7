package com.selvanor.ingmodrinth.client.modrinth;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.selvanor.ingmodrinth.InGameModrinth;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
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
import java.util.function.Supplier;

/**
 * Talks to the Modrinth v2 API. Each request runs on a daemon thread and completes its future
 * there, never on the caller's thread, even when it fails at once.
 */
public final class ModrinthApiClient {
	/**
	 * The system property ingmodrinth.apiUrl points the client at another server, such as the
	 * stand-in in stubs/.
	 */
	private static final String BASE_URL = System.getProperty("ingmodrinth.apiUrl", "https://api.modrinth.com/v2");
	private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "InGame-Modrinth-Api");
		thread.setDaemon(true);
		return thread;
	});

	private final HttpClient httpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

	/**
	 * Searches one page of the content type's projects for the game version, and for mods also the
	 * loader.
	 */
	public CompletableFuture<ModrinthModels.SearchPage> searchProjects(String query, ModrinthModels.BrowseContentType contentType, int page, int pageSize) {
		List<List<String>> facets = new ArrayList<>();
		facets.add(List.of("project_type:" + contentType.projectType()));
		facets.add(List.of("versions:" + InGameModrinth.MINECRAFT_VERSION));
		if (contentType == ModrinthModels.BrowseContentType.MODS) {
			facets.add(List.of("categories:" + InGameModrinth.LOADER));
		}

		String path = "/search?query=" + encode(query) + "&facets=" + encode(GSON.toJson(facets))
				+ "&offset=" + page * pageSize + "&limit=" + pageSize;
		return async(() -> get(path, ModrinthModels.SearchPage.class));
	}

	public CompletableFuture<ModrinthModels.ModrinthProject> getProjectDetails(String projectId) {
		return async(() -> get("/project/" + encode(projectId), ModrinthModels.ModrinthProject.class));
	}

	/**
	 * The newest compatible version of the project, and its required dependencies that are not
	 * installed, followed through their own. Each project is listed once and the project itself
	 * never; optional dependencies stay out. The future fails when a project has no compatible
	 * version.
	 */
	public CompletableFuture<ModrinthModels.InstallPlan> getInstallPlan(ModrinthModels.ModrinthProject project, Set<String> installedProjectIds) {
		return async(() -> {
			ModrinthModels.ModrinthVersion version = newestVersion(project);
			Set<String> seen = new HashSet<>(Set.of(project.projectId()));
			List<ModrinthModels.InstallableComponent> missing = new ArrayList<>();
			collectMissingDependencies(version, installedProjectIds, seen, missing);
			return new ModrinthModels.InstallPlan(project, version, List.copyOf(missing));
		});
	}

	/**
	 * Maps each SHA-1 hash Modrinth knows to its project id. Unknown hashes are left out.
	 */
	public CompletableFuture<Map<String, String>> lookupInstalledProjects(List<String> sha1Hashes) {
		if (sha1Hashes.isEmpty()) {
			return CompletableFuture.completedFuture(Map.of());
		}

		String body = GSON.toJson(Map.of("hashes", sha1Hashes, "algorithm", "sha1"));
		return async(() -> {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE_URL + "/version_files"))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(body));
			Type type = new TypeToken<Map<String, ModrinthModels.ModrinthVersion>>() { }.getType();
			Map<String, ModrinthModels.ModrinthVersion> versionsByHash = GSON.fromJson(new String(send(request), StandardCharsets.UTF_8), type);
			Map<String, String> projectsByHash = new LinkedHashMap<>();
			versionsByHash.forEach((hash, version) -> projectsByHash.put(hash, version.projectId()));
			return projectsByHash;
		});
	}

	public CompletableFuture<byte[]> downloadBytes(String url) {
		return async(() -> send(HttpRequest.newBuilder(URI.create(url))));
	}

	private void collectMissingDependencies(ModrinthModels.ModrinthVersion version, Set<String> installedProjectIds, Set<String> seen, List<ModrinthModels.InstallableComponent> missing) {
		for (ModrinthModels.ModrinthDependency dependency : version.dependencies()) {
			if (!"required".equals(dependency.dependencyType())) {
				continue;
			}

			// A dependency that names its version gets that one, else its project's newest.
			ModrinthModels.ModrinthVersion pinned = dependency.versionId() == null ? null
					: get("/version/" + encode(dependency.versionId()), ModrinthModels.ModrinthVersion.class);
			String projectId = pinned != null ? pinned.projectId() : dependency.projectId();
			if (projectId == null || installedProjectIds.contains(projectId) || !seen.add(projectId)) {
				continue;
			}

			ModrinthModels.ModrinthProject dependencyProject = get("/project/" + encode(projectId), ModrinthModels.ModrinthProject.class);
			ModrinthModels.ModrinthVersion dependencyVersion = pinned != null ? pinned : newestVersion(dependencyProject);
			collectMissingDependencies(dependencyVersion, installedProjectIds, seen, missing);
			missing.add(new ModrinthModels.InstallableComponent(dependencyProject, dependencyVersion));
		}
	}

	/**
	 * Modrinth lists versions newest first.
	 */
	private ModrinthModels.ModrinthVersion newestVersion(ModrinthModels.ModrinthProject project) {
		String query = "?game_versions=" + encode(GSON.toJson(List.of(InGameModrinth.MINECRAFT_VERSION)));
		if ("mod".equals(project.projectType())) {
			query += "&loaders=" + encode(GSON.toJson(List.of(InGameModrinth.LOADER)));
		}

		List<ModrinthModels.ModrinthVersion> versions = get("/project/" + encode(project.projectId()) + "/version" + query,
				new TypeToken<List<ModrinthModels.ModrinthVersion>>() { }.getType());
		if (versions.isEmpty()) {
			throw new CompletionException(new IOException("No version of " + project.title() + " for " + InGameModrinth.MINECRAFT_VERSION));
		}
		return versions.getFirst();
	}

	private <T> T get(String path, Type type) {
		return GSON.fromJson(new String(send(HttpRequest.newBuilder(URI.create(BASE_URL + path))), StandardCharsets.UTF_8), type);
	}

	/**
	 * Returns the body; a status other than 2xx fails.
	 */
	private byte[] send(HttpRequest.Builder request) {
		try {
			HttpResponse<byte[]> response = this.httpClient.send(request.header("User-Agent", InGameModrinth.USER_AGENT).build(), HttpResponse.BodyHandlers.ofByteArray());
			if (response.statusCode() / 100 != 2) {
				throw new IOException("HTTP " + response.statusCode() + " from " + response.uri());
			}
			return response.body();
		} catch (IOException exception) {
			throw new CompletionException(exception);
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			throw new CompletionException(exception);
		}
	}

	private static <T> CompletableFuture<T> async(Supplier<T> task) {
		return CompletableFuture.supplyAsync(task, EXECUTOR);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
