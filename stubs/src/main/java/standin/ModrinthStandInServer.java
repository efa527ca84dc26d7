/*
 * Reads the projects and hashes the served files once, when built, then routes each request by
 * path prefix and segment count to builders that turn the stored projects and versions into
 * API-shaped JSON.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Stand-in for Modrinth's v2 API server, on localhost, answering from the projects in
 * stubs/data/projects.json: search with its query, facets and paging, projects, their versions by
 * loader and game version, versions by id and by SHA-1 of their files, and the files and icons
 * themselves from stubs/data/files and stubs/data/icons. Hashes are computed from the files it
 * serves; file and icon URLs point back at it.
 */
public final class ModrinthStandInServer {
	private static final Gson GSON = new Gson();

	private final HttpServer server;
	private final Path dataDir;
	private final String baseUrl;
	private final List<JsonObject> projects;
	private final Map<String, String> sha1ByFileName = new HashMap<>();

	private ModrinthStandInServer(Path dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		this.projects = GSON.fromJson(Files.readString(dataDir.resolve("projects.json")), JsonArray.class).asList().stream()
				.map(JsonElement::getAsJsonObject).toList();
		try (var files = Files.list(dataDir.resolve("files"))) {
			for (Path file : files.toList()) {
				this.sha1ByFileName.put(file.getFileName().toString(), sha1(Files.readAllBytes(file)));
			}
		}
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.baseUrl = "http://localhost:" + this.server.getAddress().getPort();
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	/**
	 * Port 0 takes any free one.
	 */
	public static ModrinthStandInServer start(Path dataDir, int port) throws IOException {
		return new ModrinthStandInServer(dataDir, port);
	}

	/**
	 * Usage: ModrinthStandInServer [PORT] (data from the folder in the system property
	 * standin.data, default stubs/data).
	 */
	public static void main(String[] args) throws IOException {
		ModrinthStandInServer server = start(Path.of(System.getProperty("standin.data", "stubs/data")), args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Modrinth stand-in API at " + server.apiUrl());
	}

	public String apiUrl() {
		return this.baseUrl + "/v2";
	}

	public void stop() {
		this.server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String[] parts = path.split("/");
			if (path.startsWith("/files/") || path.startsWith("/icons/")) {
				Path file = this.dataDir.resolve(parts[1]).resolve(parts.length == 3 ? parts[2] : "");
				if (parts.length == 3 && Files.isRegularFile(file)) {
					respond(exchange, 200, Files.readAllBytes(file));
				} else {
					respond(exchange, 404, new byte[0]);
				}
			} else if (path.equals("/v2/search")) {
				json(exchange, search(query));
			} else if (path.equals("/v2/version_files") && exchange.getRequestMethod().equals("POST")) {
				json(exchange, versionFiles(GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class)));
			} else if (parts.length == 4 && parts[2].equals("project")) {
				json(exchange, project(parts[3]).map(this::projectJson).orElse(null));
			} else if (parts.length == 5 && parts[2].equals("project") && parts[4].equals("version")) {
				json(exchange, project(parts[3]).map(project -> versions(project, query)).orElse(null));
			} else if (parts.length == 4 && parts[2].equals("version")) {
				json(exchange, version(candidate -> candidate.get("id").getAsString().equals(parts[3])));
			} else {
				json(exchange, null);
			}
		}
	}

	/**
	 * Every facet group must match by one of its "key:value" entries; the query is looked for in
	 * the title, description and slug.
	 */
	private JsonObject search(Map<String, String> query) {
		String text = query.getOrDefault("query", "").toLowerCase();
		JsonArray facets = GSON.fromJson(query.getOrDefault("facets", "[]"), JsonArray.class);
		int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
		int limit = Integer.parseInt(query.getOrDefault("limit", "10"));

		// A hit here is a case-insensitive substring match with no ranking, and hits keep the
		// order of projects.json; the real API runs a ranked full-text search and honours a sort
		// index, which this one ignores.
		List<JsonObject> hits = this.projects.stream().map(this::searchHit)
				.filter(hit -> (hit.get("title").getAsString() + " " + hit.get("description").getAsString() + " " + hit.get("slug").getAsString()).toLowerCase().contains(text))
				.filter(hit -> facets.asList().stream().allMatch(group -> group.getAsJsonArray().asList().stream().anyMatch(facet -> matchesFacet(hit, facet.getAsString()))))
				.toList();
		JsonObject page = new JsonObject();
		page.add("hits", GSON.toJsonTree(hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size()))));
		page.addProperty("offset", offset);
		page.addProperty("limit", limit);
		page.addProperty("total_hits", hits.size());
		return page;
	}

	/**
	 * Only the plain "key:value" form matches here. The real facets also take operators such as !=
	 * and >=, and those facets carry no colon, so the whole facet becomes a key that names no
	 * field and the facet matches nothing.
	 */
	private static boolean matchesFacet(JsonObject hit, String facet) {
		String[] keyValue = facet.split(":", 2);
		JsonElement field = hit.get(keyValue[0]);
		if (field == null) {
			return false;
		}
		return field.isJsonArray() ? field.getAsJsonArray().asList().stream().anyMatch(value -> value.getAsString().equals(keyValue[1]))
				: field.getAsString().equals(keyValue[1]);
	}

	private JsonArray versions(JsonObject project, Map<String, String> query) {
		Set<String> loaders = wanted(query, "loaders");
		Set<String> gameVersions = wanted(query, "game_versions");
		JsonArray versions = new JsonArray();
		for (JsonElement version : project.getAsJsonArray("versions")) {
			if (matchesAny(version.getAsJsonObject(), "loaders", loaders) && matchesAny(version.getAsJsonObject(), "game_versions", gameVersions)) {
				versions.add(versionJson(project, version.getAsJsonObject()));
			}
		}
		return versions;
	}

	/**
	 * A filter given as a JSON array of strings; null when not given.
	 */
	private static Set<String> wanted(Map<String, String> query, String key) {
		return query.containsKey(key) ? Set.copyOf(List.of(GSON.fromJson(query.get(key), String[].class))) : null;
	}

	private static boolean matchesAny(JsonObject version, String key, Set<String> wanted) {
		return wanted == null || version.getAsJsonArray(key).asList().stream().anyMatch(value -> wanted.contains(value.getAsString()));
	}

	/**
	 * Maps each known hash to the version whose file has it; unknown hashes are left out.
	 */
	private JsonObject versionFiles(JsonObject request) {
		JsonObject answer = new JsonObject();
		for (JsonElement hash : request.getAsJsonArray("hashes")) {
			JsonObject version = version(candidate -> candidate.getAsJsonArray("files").asList().stream()
					.anyMatch(file -> hash.getAsString().equals(this.sha1ByFileName.get(file.getAsJsonObject().get("filename").getAsString()))));
			if (version != null) {
				answer.add(hash.getAsString(), version);
			}
		}
		return answer;
	}

	private Optional<JsonObject> project(String idOrSlug) {
		return this.projects.stream()
				.filter(project -> project.get("id").getAsString().equals(idOrSlug) || project.get("slug").getAsString().equals(idOrSlug))
				.findFirst();
	}

	private JsonObject version(Predicate<JsonObject> matches) {
		for (JsonObject project : this.projects) {
			for (JsonElement version : project.getAsJsonArray("versions")) {
				if (matches.test(version.getAsJsonObject())) {
					return versionJson(project, version.getAsJsonObject());
				}
			}
		}
		return null;
	}

	private JsonObject projectJson(JsonObject project) {
		JsonObject json = new JsonObject();
		for (String key : List.of("id", "slug", "title", "description", "project_type", "downloads")) {
			json.add(key, project.get(key));
		}
		json.addProperty("icon_url", iconUrl(project));
		json.add("game_versions", GSON.toJsonTree(union(project, "game_versions")));
		json.add("loaders", GSON.toJsonTree(union(project, "loaders")));
		return json;
	}

	/**
	 * A project marked icon_in_search false has its icon only in its details.
	 */
	private JsonObject searchHit(JsonObject project) {
		JsonObject hit = new JsonObject();
		hit.add("project_id", project.get("id"));
		for (String key : List.of("slug", "title", "author", "description", "project_type", "downloads")) {
			hit.add(key, project.get(key));
		}
		if (!project.has("icon_in_search") || project.get("icon_in_search").getAsBoolean()) {
			hit.addProperty("icon_url", iconUrl(project));
		}
		hit.add("versions", GSON.toJsonTree(union(project, "game_versions")));
		// Categories here hold only the loaders, whereas real search hits also carry the project's
		// categories.
		hit.add("categories", GSON.toJsonTree(union(project, "loaders")));
		return hit;
	}

	private JsonObject versionJson(JsonObject project, JsonObject version) {
		JsonObject json = version.deepCopy();
		json.addProperty("project_id", project.get("id").getAsString());
		for (JsonElement file : json.getAsJsonArray("files")) {
			String fileName = file.getAsJsonObject().get("filename").getAsString();
			file.getAsJsonObject().addProperty("url", this.baseUrl + "/files/" + fileName);
			JsonObject hashes = new JsonObject();
			// Each file carries only a sha1 hash, whereas the real API lists sha512 as well.
			hashes.addProperty("sha1", this.sha1ByFileName.get(fileName));
			file.getAsJsonObject().add("hashes", hashes);
		}
		return json;
	}

	private String iconUrl(JsonObject project) {
		return project.has("icon") ? this.baseUrl + "/icons/" + project.get("icon").getAsString() : null;
	}

	private static Set<String> union(JsonObject project, String key) {
		Set<String> values = new TreeSet<>();
		for (JsonElement version : project.getAsJsonArray("versions")) {
			version.getAsJsonObject().getAsJsonArray(key).forEach(value -> values.add(value.getAsString()));
		}
		return values;
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	/**
	 * Nothing found answers 404, as the real API does.
	 */
	private static void json(HttpExchange exchange, JsonElement body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		respond(exchange, body == null ? 404 : 200, GSON.toJson(body == null ? Map.of("error", "not_found") : body).getBytes(StandardCharsets.UTF_8));
	}

	private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String sha1(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException(exception);
		}
	}
}
