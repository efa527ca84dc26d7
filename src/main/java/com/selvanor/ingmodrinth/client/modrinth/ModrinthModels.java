package com.selvanor.ingmodrinth.client.modrinth;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Records of the Modrinth v2 API. Gson fills them from the JSON, whose snake_case names match the
 * camelCase components; the few names that differ are given by SerializedName.
 */
public final class ModrinthModels {
	private ModrinthModels() {
	}

	/**
	 * A search hit names its id project_id, a full project names it id.
	 */
	public record ModrinthProject(
			@SerializedName(value = "project_id", alternate = "id") String projectId,
			String slug,
			String title,
			String author,
			String description,
			String iconUrl,
			long downloads,
			String projectType
	) {
	}

	public record ModrinthVersion(
			String projectId,
			String name,
			String versionNumber,
			List<ModrinthVersionFile> files,
			List<ModrinthDependency> dependencies
	) {
		/**
		 * The file marked primary, else the first one.
		 */
		public ModrinthVersionFile primaryFile() {
			return this.files.stream().filter(ModrinthVersionFile::primary).findFirst().orElse(this.files.getFirst());
		}
	}

	public record ModrinthVersionFile(String url, @SerializedName("filename") String fileName, boolean primary) {
	}

	/**
	 * Either id may be missing; dependencyType is "required", "optional", "incompatible" or
	 * "embedded".
	 */
	public record ModrinthDependency(String versionId, String projectId, String dependencyType) {
	}

	public record SearchPage(@SerializedName("hits") List<ModrinthProject> projects, int offset, int totalHits) {
	}

	/**
	 * missingDependencies come in install order: each one after its own dependencies.
	 */
	public record InstallPlan(ModrinthProject project, ModrinthVersion version, List<InstallableComponent> missingDependencies) {
	}

	public record InstallableComponent(ModrinthProject project, ModrinthVersion version) {
	}

	public enum BrowseContentType {
		MODS("Mods", "mod", "mods"),
		RESOURCE_PACKS("Resource Packs", "resourcepack", "resourcepacks"),
		SHADERS("Shaders", "shader", "shaderpacks");

		private final String label;
		private final String projectType;
		private final String installFolderLabel;

		BrowseContentType(String label, String projectType, String installFolderLabel) {
			this.label = label;
			this.projectType = projectType;
			this.installFolderLabel = installFolderLabel;
		}

		public String label() {
			return this.label;
		}

		/**
		 * The project_type facet of the search.
		 */
		public String projectType() {
			return this.projectType;
		}

		public String installFolderLabel() {
			return this.installFolderLabel;
		}

		/**
		 * Mods, then Resource Packs, then Shaders, then Mods again.
		 */
		public BrowseContentType next() {
			return values()[(ordinal() + 1) % values().length];
		}
	}
}
