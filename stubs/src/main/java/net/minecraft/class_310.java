package net.minecraft;

import java.awt.EventQueue;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for MinecraftClient: a window of 854 by 480 GUI pixels showing one screen, its
 * textures and, while a world is open, the integrated server. The AWT event thread stands for the
 * render thread.
 */
public class class_310 {
	public static final int WIDTH = 854;
	public static final int HEIGHT = 480;
	private static final class_310 INSTANCE = new class_310();

	/** textRenderer */
	public final class_327 field_1772 = new class_327();
	/** currentScreen */
	public class_437 field_1755;
	private final class_1060 textureManager = new class_1060();
	private MinecraftServer server;

	/** getInstance */
	public static class_310 method_1551() {
		return INSTANCE;
	}

	/**
	 * The host opens the singleplayer world in this folder, or closes it with null.
	 */
	public void openWorld(Path worldDir) {
		this.server = worldDir == null ? null : new MinecraftServer(worldDir);
	}

	/** setScreen: the screen is initialised with the window size; none means the title screen when no world is open. */
	public void method_1507(class_437 screen) {
		if (screen == null && this.server == null) {
			screen = new class_442();
		}
		this.field_1755 = screen;
		if (screen != null) {
			screen.method_25423(this, WIDTH, HEIGHT);
		}
	}

	/**
	 * Runs the task at once on the render thread, else queues it there.
	 */
	public void execute(Runnable task) {
		if (EventQueue.isDispatchThread()) {
			task.run();
		} else {
			EventQueue.invokeLater(task);
		}
	}

	/** getServer */
	public MinecraftServer method_1576() {
		return this.server;
	}

	/** getTextureManager */
	public class_1060 method_1531() {
		return this.textureManager;
	}
}
