package net.fabricmc.loader.api;

import java.nio.file.Path;

/**
 * Stand-in for Fabric Loader: the game folder comes from the system property standin.gameDir
 * (default: the working folder), and the config folder lies inside it.
 */
public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader(Path.of(System.getProperty("standin.gameDir", ".")).toAbsolutePath().normalize());

	private final Path gameDir;

	private FabricLoader(Path gameDir) {
		this.gameDir = gameDir;
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public Path getGameDir() {
		return this.gameDir;
	}

	public Path getConfigDir() {
		return this.gameDir.resolve("config");
	}
}
