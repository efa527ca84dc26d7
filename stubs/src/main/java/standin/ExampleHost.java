package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selvanor.ingmodrinth.client.screen.ModrinthBrowserScreen;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;

/**
 * The start, a stand-in for the game around the mod. It starts the mod from fabric.mod.json as
 * Fabric Loader does, starts the Modrinth stand-in server unless the system property
 * ingmodrinth.apiUrl names another, and shows a window of 854 by 480 GUI pixels (GUI scale 1) that
 * draws the current screen and hands it the mouse and keyboard. It applies no mixins, so it opens
 * the browser as the launcher button does, over the title screen or, with a world, the pause menu.
 *
 * Usage: ExampleHost [WORLD], with the game folder in the system property standin.gameDir.
 */
public final class ExampleHost {
	/** AWT key codes and the GLFW codes the screens read. */
	private static final Map<Integer, Integer> GLFW_KEYS = Map.of(
			KeyEvent.VK_ESCAPE, 256, KeyEvent.VK_ENTER, 257, KeyEvent.VK_BACK_SPACE, 259, KeyEvent.VK_DOWN, 264, KeyEvent.VK_UP, 265);

	private ExampleHost() {
	}

	public static void main(String[] args) throws Exception {
		if (System.getProperty("ingmodrinth.apiUrl") == null) {
			ModrinthStandInServer server = ModrinthStandInServer.start(Path.of(System.getProperty("standin.data", "stubs/data")), 0);
			System.setProperty("ingmodrinth.apiUrl", server.apiUrl());
		}
		launchMod();

		class_310 client = class_310.method_1551();
		EventQueue.invokeAndWait(() -> {
			class_437 parent = new class_442();
			if (args.length > 0) {
				client.openWorld(FabricLoader.getInstance().getGameDir().resolve("saves").resolve(args[0]));
				parent = new class_433();
			}
			client.method_1507(parent);
			client.method_1507(new ModrinthBrowserScreen(parent));
			showWindow(client);
		});
	}

	/**
	 * Calls the main entrypoints of fabric.mod.json, then its client ones, as Fabric Loader does.
	 */
	public static void launchMod() throws ReflectiveOperationException, java.io.IOException {
		JsonObject entrypoints;
		try (Reader reader = new InputStreamReader(ExampleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
			entrypoints = new Gson().fromJson(reader, JsonObject.class).getAsJsonObject("entrypoints");
		}
		for (JsonElement name : entrypoints.getAsJsonArray("main")) {
			((ModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitialize();
		}
		for (JsonElement name : entrypoints.getAsJsonArray("client")) {
			((ClientModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitializeClient();
		}
	}

	private static void showWindow(class_310 client) {
		JPanel panel = new JPanel() {
			@Override
			protected void paintComponent(Graphics graphics) {
				BufferedImage frame = new BufferedImage(class_310.WIDTH, class_310.HEIGHT, BufferedImage.TYPE_INT_ARGB);
				Point mouse = getMousePosition();
				if (client.field_1755 != null) {
					client.field_1755.method_25394(new class_332(frame), mouse == null ? -1 : mouse.x, mouse == null ? -1 : mouse.y, 0);
				}
				graphics.drawImage(frame, 0, 0, null);
			}
		};
		panel.setPreferredSize(new Dimension(class_310.WIDTH, class_310.HEIGHT));
		panel.setFocusable(true);
		panel.setFocusTraversalKeysEnabled(false);
		panel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				if (client.field_1755 != null) {
					client.field_1755.method_25402(event.getX(), event.getY(), event.getButton() == MouseEvent.BUTTON1 ? 0 : 1);
				}
			}
		});
		panel.addMouseWheelListener(event -> {
			if (client.field_1755 != null) {
				client.field_1755.method_25401(event.getX(), event.getY(), 0, -event.getPreciseWheelRotation());
			}
		});
		panel.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				Integer key = event.getKeyCode() == KeyEvent.VK_ENTER && event.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD ? Integer.valueOf(335) : GLFW_KEYS.get(event.getKeyCode());
				if (key != null && client.field_1755 != null) {
					client.field_1755.method_25404(key, event.getKeyCode(), 0);
				}
			}

			@Override
			public void keyTyped(KeyEvent event) {
				if (client.field_1755 != null) {
					client.field_1755.method_25400(event.getKeyChar(), 0);
				}
			}
		});

		JFrame window = new JFrame("InGame Modrinth - stand-in host");
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.add(panel);
		window.pack();
		window.setResizable(false);
		window.setVisible(true);
		new Timer(50, event -> panel.repaint()).start();
	}
}
