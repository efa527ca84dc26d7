package com.selvanor.ingmodrinth;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import standin.ModrinthStandInServer;

/**
 * The tests' game: the Modrinth stand-in server, started once and named to the mod before its API
 * client loads, a game folder emptied on demand, and the render (AWT event) thread.
 */
public final class TestGame {
	private static ModrinthStandInServer server;

	private TestGame() {
	}

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = ModrinthStandInServer.start(Path.of("stubs/data"), 0);
			System.setProperty("ingmodrinth.apiUrl", server.apiUrl());
		}
	}

	/** Stops the server, or starts it again on the same port. */
	public static synchronized void serverUp(boolean up) throws IOException {
		if (up) {
			server = ModrinthStandInServer.start(Path.of("stubs/data"), URI.create(server.apiUrl()).getPort());
		} else {
			server.stop();
		}
	}

	public static String fileUrl(String folderAndName) {
		return server.apiUrl().replaceFirst("/v2$", "/") + folderAndName;
	}

	/** Empties the game folder and closes the open world. */
	public static Path resetGameDir() throws IOException {
		Path gameDir = FabricLoader.getInstance().getGameDir();
		if (Files.exists(gameDir)) {
			try (Stream<Path> paths = Files.walk(gameDir)) {
				for (Path path : paths.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(gameDir)).toList()) {
					Files.delete(path);
				}
			}
		}
		Files.createDirectories(gameDir);
		class_310.method_1551().openWorld(null);
		return gameDir;
	}

	public static <T> T onRenderThread(Callable<T> task) throws Exception {
		if (EventQueue.isDispatchThread()) {
			return task.call();
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		EventQueue.invokeAndWait(() -> {
			try {
				result.complete(task.call());
			} catch (Throwable throwable) {
				result.completeExceptionally(throwable);
			}
		});
		return result.get();
	}

	/** Waits up to 10 s for the condition, checked on the render thread. */
	public static void await(BooleanSupplier condition) throws Exception {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (!onRenderThread(condition::getAsBoolean)) {
			if (System.nanoTime() > deadline) {
				throw new AssertionError("Timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	public static <T> T join(CompletableFuture<T> future) throws Exception {
		return future.get(10, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object target, String name) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(target);
		} catch (ReflectiveOperationException exception) {
			throw new AssertionError(exception);
		}
	}

	/** Clicks the button through the screen, as the mouse does. */
	public static void press(class_437 screen, String label) {
		class_4185 button = button(screen, label);
		if (!screen.method_25402(button.method_46426() + 1, button.method_46427() + 1, 0)) {
			throw new AssertionError("The button " + label + " took no click");
		}
	}

	public static class_4185 button(class_437 screen, String label) {
		for (class_339 child : screen.method_25396()) {
			if (child instanceof class_4185 button && button.method_25369().getString().equals(label)) {
				return button;
			}
		}
		throw new AssertionError("No button " + label);
	}
}
