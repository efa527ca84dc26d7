/*
 * Drives the browser screen end to end over the title screen, with TestGame.start run once before
 * all tests and a fresh game folder holding one jar in mods/ before each. Every action goes
 * through run(), which performs it on the render thread and then waits in awaitIdle until the
 * search, install plan, install and installed-refresh flags are all false, so the assertions see
 * settled state. Private fields are read by name through TestGame.field, and buttons are looked up
 * or pressed by their labels.
 */
package com.selvanor.ingmodrinth.client.screen;

import static com.selvanor.ingmodrinth.TestGame.await;
import static com.selvanor.ingmodrinth.TestGame.button;
import static com.selvanor.ingmodrinth.TestGame.field;
import static com.selvanor.ingmodrinth.TestGame.onRenderThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvanor.ingmodrinth.TestGame;
import com.selvanor.ingmodrinth.client.modrinth.ModrinthModels;
import com.selvanor.ingmodrinth.config.InGameModrinthConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_442;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The browser over the title screen, as the launcher opens it, against the Modrinth stand-in
 * server, with Basalt API already in mods/. In the 854x480 window result row i lies at y 74 + 56 i.
 */
class ModrinthBrowserScreenTest {
	private final class_310 client = class_310.method_1551();
	private final class_442 titleScreen = new class_442();
	private ModrinthBrowserScreen browser;
	private Path gameDir;

	@BeforeAll
	static void start() throws Exception {
		TestGame.start();
	}

	@BeforeEach
	void openBrowser() throws Exception {
		// A new game folder per test keeps installs and config writes from one test out of the
		// next; the copied jar is what lets Basalt API show as installed.
		this.gameDir = TestGame.resetGameDir();
		Files.createDirectories(this.gameDir.resolve("mods"));
		Files.copy(Path.of("stubs/data/files/basalt-api-2.1.0.jar"), this.gameDir.resolve("mods/basalt-api-2.1.0.jar"));
		// The install test relies on starting with confirmation on: its first install must pass
		// through the Yes dialog.
		InGameModrinthConfig.setInstallConfirmation(true);
		this.browser = openNewBrowser();
	}

	private ModrinthBrowserScreen openNewBrowser() throws Exception {
		ModrinthBrowserScreen screen = onRenderThread(() -> {
			// The title screen is set first so the browser opens over it, and Done later returns
			// to it.
			this.client.method_1507(this.titleScreen);
			ModrinthBrowserScreen opened = new ModrinthBrowserScreen(this.titleScreen);
			this.client.method_1507(opened);
			return opened;
		});
		awaitIdle(screen);
		return screen;
	}

	/** Waits for the search and the selection's install plan. */
	private static void awaitIdle(ModrinthBrowserScreen screen) throws Exception {
		// The flags are read by name, so renaming any of them in the screen breaks this wait at
		// run time, not at compile time.
		await(() -> !(boolean) field(screen, "loadingSearch") && !(boolean) field(screen, "loadingInstallPlan") && !(boolean) field(screen, "installing")
				&& !(boolean) field(screen, "refreshingInstalled"));
	}

	private void run(Runnable action) throws Exception {
		onRenderThread(() -> {
			action.run();
			return null;
		});
		awaitIdle(this.browser);
	}

	private void clickRow(int row) throws Exception {
		// Clicks 20 px into row i, which starts at y 74 + 56 i; row 2, for example, is clicked at
		// y 74 + 112 + 20 = 206.
		run(() -> this.browser.method_25402(100, 74 + 56 * row + 20, 0));
	}

	private List<String> titles() {
		List<ModrinthModels.ModrinthProject> results = field(this.browser, "results");
		return results.stream().map(ModrinthModels.ModrinthProject::title).toList();
	}

	private static String pageSizeLabel(ModrinthBrowserScreen screen) {
		class_4185 button = field(screen, "pageSizeButton");
		return button.method_25369().getString();
	}

	private String selectedTitle() {
		ModrinthModels.ModrinthProject selected = field(this.browser, "selectedProject");
		return selected.title();
	}

	private String status() {
		return field(this.browser, "statusMessage");
	}

	private void type(String text) throws Exception {
		for (char chr : text.toCharArray()) {
			// One run per character, so the search set off by each keystroke finishes before the
			// next character is typed.
			run(() -> this.browser.method_25400(chr, 0));
		}
	}

	@Test
	void installsThroughTheConfirmationThenAtOnceWithAuto() throws Exception {
		// The button lookup expects an Installed label on Basalt API, which comes from the jar
		// copied into mods/.
		assertEquals("Basalt API", titles().getFirst());
		button(this.browser, "Installed");

		// Row 2 needs one dependency, so its button reads Install +1 deps, and with confirmation
		// on a Yes dialog appears before anything is written.
		clickRow(2);
		assertEquals("Install will include 1 required dependency.", status());
		run(() -> TestGame.press(this.browser, "Install +1 deps"));
		run(() -> TestGame.press(assertInstanceOf(class_410.class, this.client.field_1755), "Yes"));
		assertSame(this.browser, this.client.field_1755);
		// Two jars, the project and its dependency, both checked on disk next.
		assertEquals("Installed 2 jars. Restart Minecraft to load them.", status());
		assertTrue(Files.exists(this.gameDir.resolve("mods/lantern-lib-1.4.0.jar")) && Files.exists(this.gameDir.resolve("mods/sky-lanterns-3.0.0.jar")));

		// Pressing Auto: Off turns Auto on, which writes installConfirmation false to the config
		// file, so the row 3 install happens without a dialog.
		run(() -> TestGame.press(this.browser, "Auto: Off"));
		assertTrue(Files.readString(this.gameDir.resolve("config/ingmodrinth.json")).contains("\"installConfirmation\": false"));
		clickRow(3);
		run(() -> TestGame.press(this.browser, "Install"));
		assertSame(this.browser, this.client.field_1755, "no confirmation with Auto on");
		assertTrue(Files.exists(this.gameDir.resolve("mods/quiet-menus-1.0.2.jar")));
		button(this.browser, "Auto: On");
	}

	@Test
	void searchesAsYouTypeAndOnEnterAndReportsNoMatchAndFailure() throws Exception {
		// This click at 20, 40 is expected to land on the search field and focus it before typing.
		run(() -> this.browser.method_25402(20, 40, 0));
		type("lantern");
		assertEquals(List.of("Lantern Lib", "Sky Lanterns"), titles());
		// Each character searches again, so the extra q leaves nothing matching.
		type("q");
		assertEquals("No mods matched \"lanternq\".", status());

		TestGame.serverUp(false);
		try {
			// 257 is GLFW's Enter; with the server down, the search fails.
			run(() -> this.browser.method_25404(257, 0, 0));
			assertEquals("Search failed. Check your connection and try again.", status());
		} finally {
			TestGame.serverUp(true);
		}
		// 335 is GLFW's keypad Enter; with the server back up, the same query runs again and the
		// no-match message returns.
		run(() -> this.browser.method_25404(335, 0, 0));
		assertEquals("No mods matched \"lanternq\".", status());
	}

	/**
	 * A server in place of the stand-in holds the answer to "old" until "new" is shown.
	 */
	@Test
	void anOlderSearchAnsweringLastIsIgnored() throws Exception {
		CountDownLatch newShown = new CountDownLatch(1);
		TestGame.serverUp(false);
		// Takes the port the usual server listens on, read from TestGame.fileUrl, after that
		// server has been taken down.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(TestGame.fileUrl("")).getPort()), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/v2/search", exchange -> {
			// Keeps only the value of the query parameter, which is expected to come first in the
			// URL.
			String query = exchange.getRequestURI().getQuery().replaceFirst("^query=([^&]*).*", "$1");
			try (exchange) {
				if (query.equals("old")) {
					// The answer to old is held until the test counts down after new is shown, or
					// for ten seconds at most.
					newShown.await(10, TimeUnit.SECONDS);
				}
				byte[] body = ("{\"hits\": [{\"project_id\": \"" + query + "\", \"title\": \"" + query + "\"}], \"offset\": 0, \"total_hits\": 1}").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		try {
			onRenderThread(() -> {
				class_342 searchField = field(this.browser, "searchField");
				// Two setText calls in a row start a search for old and then one for new; old
				// answers last, and its results must be dropped.
				searchField.method_1852("old");
				searchField.method_1852("new");
				return null;
			});
			awaitIdle(this.browser);
			assertEquals(List.of("new"), titles());
			newShown.countDown();
			// Gives the held answer to old time to arrive; the list must still hold only new.
			Thread.sleep(500);
			assertEquals(List.of("new"), titles());
		} finally {
			// Counted down again here so the held handler thread is freed even if an assertion
			// failed first.
			newShown.countDown();
			server.stop(0);
			TestGame.serverUp(true);
		}
	}

	@Test
	void cyclesContentTypesAndPagesAndKeepsThePageSize() throws Exception {
		// Each press moves on to the next content type, and the button then shows the new type;
		// after Shaders the label is back at Mods.
		run(() -> TestGame.press(this.browser, "Mods"));
		assertEquals(List.of("Soft Glow", "Crisp UI"), titles());
		run(() -> TestGame.press(this.browser, "Resource Packs"));
		assertEquals(List.of("Dusk Shaders", "Clear Water"), titles());
		run(() -> TestGame.press(this.browser, "Shaders"));
		button(this.browser, "Mods");

		// Page size is saved across browsers, so at most three presses bring it back to 10 / page,
		// whatever an earlier test left.
		for (int i = 0; i < 3 && !pageSizeLabel(this.browser).equals("10 / page"); i++) {
			run(() -> TestGame.press(this.browser, pageSizeLabel(this.browser)));
		}
		List<String> cycle = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			run(() -> TestGame.press(this.browser, pageSizeLabel(this.browser)));
			cycle.add(pageSizeLabel(this.browser));
		}
		// The size cycles 10, 20, 50 and back to 10.
		assertEquals(List.of("20 / page", "50 / page", "10 / page"), cycle);

		run(() -> TestGame.press(this.browser, "Next >"));
		// At 10 per page the second page holds the last two results, and Next is inactive on it.
		assertEquals(List.of("Bee Tracker", "Atlas Maps"), titles());
		assertFalse(button(this.browser, "Next >").field_22763);
		run(() -> TestGame.press(this.browser, "< Prev"));
		assertEquals(10, titles().size());
		// A new browser reads the saved size back.
		assertEquals("10 / page", pageSizeLabel(openNewBrowser()), "kept for the next browser");
	}

	@Test
	void selectsByKeysAndWheelAndFetchesIconsMissingFromSearch() throws Exception {
		run(() -> {
			for (int i = 0; i < 6; i++) {
				// 264 is GLFW's Down key; six presses from the first row select index 6, and with
				// five rows in view the offset becomes 6 - 5 + 1 = 2.
				this.browser.method_25404(264, 0, 0);
			}
		});
		assertEquals("Copper Tools", selectedTitle());
		assertEquals(2, (int) field(this.browser, "scrollOffset"), "five rows show, so the seventh scrolls two");
		// 265 is Up; index 5 is still in view (rows 2 to 6), so the offset stays at 2.
		run(() -> this.browser.method_25404(265, 0, 0));
		assertEquals("Fog Tweaks", selectedTitle());
		// A wheel amount of -1 scrolls down one row, from offset 2 to 3.
		run(() -> this.browser.method_25401(0, 0, 0, -1));
		assertEquals(3, (int) field(this.browser, "scrollOffset"));

		// Waits for the result at index 3, which search returns without an icon, to get its icon
		// URL from a separate fetch.
		await(() -> {
			List<ModrinthModels.ModrinthProject> results = field(this.browser, "results");
			return results.get(3).iconUrl() != null;
		});
	}

	@Test
	void showsTheFileOpensThePageRefreshesAndReturns() throws Exception {
		Path log = Path.of("target/standin.log");
		// Deleted first so the wait below can only match the reveal request made by this press.
		Files.deleteIfExists(log);
		run(() -> TestGame.press(this.browser, "Show"));
		await(() -> {
			try {
				return Files.exists(log) && Files.readString(log).contains("/select, " + this.gameDir.resolve("mods/basalt-api-2.1.0.jar"));
			} catch (java.io.IOException exception) {
				return false;
			}
		});

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured because the link-opening call prints the URL instead of
		// opening a browser.
		System.setOut(new PrintStream(printed, true));
		try {
			run(() -> TestGame.press(this.browser, "Open"));
			run(() -> TestGame.press(assertInstanceOf(class_410.class, this.client.field_1755), "Open"));
			// The link row asks as well; Cancel opens nothing.
			run(() -> this.browser.method_25402(450, 74 + 70, 0));
			run(() -> TestGame.press(assertInstanceOf(class_410.class, this.client.field_1755), "Cancel"));
		} finally {
			System.setOut(out);
		}
		// Exactly one printed link shows that the dialog's Open went through and the Cancel on the
		// link row opened nothing.
		assertEquals("[stand-in browser] open https://modrinth.com/mod/basalt-api", printed.toString().strip());
		assertSame(this.browser, this.client.field_1755);

		// With the jar gone, Refresh rescans mods/ and the row offers Install again.
		Files.delete(this.gameDir.resolve("mods/basalt-api-2.1.0.jar"));
		run(() -> TestGame.press(this.browser, "Refresh"));
		button(this.browser, "Install");
		run(() -> TestGame.press(this.browser, "Done"));
		assertSame(this.titleScreen, this.client.field_1755);
	}
}
