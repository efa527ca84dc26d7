package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.class_5218;

/**
 * Stand-in for the integrated server of an open singleplayer world: it knows the world's folder.
 */
public class MinecraftServer {
	private final Path worldDir;

	public MinecraftServer(Path worldDir) {
		this.worldDir = worldDir;
	}

	/**
	 * getSavePath: the given folder inside the world.
	 */
	public Path method_27050(class_5218 savePath) {
		return this.worldDir.resolve(savePath.relativePath());
	}
}
