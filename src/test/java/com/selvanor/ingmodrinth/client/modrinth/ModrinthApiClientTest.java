/*
 * Runs each public method of ModrinthApiClient against the local server that TestGame.start
 * launches from stubs/data. The tests cover search facets and paging, install plans built from
 * required dependencies, the lack of a compatible version, hash lookup and HTTP error statuses.
 * TestGame.start sets ingmodrinth.apiUrl before the first client is created, and BASE_URL reads
 * that property when the class loads.
 */
package com.selvanor.ingmodrinth.client.modrinth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvanor.ingmodrinth.TestGame;
import com.selvanor.ingmodrinth.client.modrinth.ModrinthModels.BrowseContentType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModrinthApiClientTest {
	private static ModrinthApiClient client;

	@BeforeAll
	static void start() throws Exception {
		TestGame.start();
		client = new ModrinthApiClient();
	}

	private static List<String> titles(List<ModrinthModels.ModrinthProject> projects) {
		return projects.stream().map(ModrinthModels.ModrinthProject::title).toList();
	}

	@Test
	void searchFiltersByTypeGameVersionAndLoaderAndPages() throws Exception {
		// Page 1 at size 10 asks for offset 10, so this page holds the last 2 of 12 hits.
		ModrinthModels.SearchPage secondPage = TestGame.join(client.searchProjects("", BrowseContentType.MODS, 1, 10));
		// The loader facet removes a mod that only targets the other loader from the total.
		assertEquals(12, secondPage.totalHits(), "the neoforge-only mod is left out");
		assertEquals(10, secondPage.offset());
		assertEquals(List.of("Bee Tracker", "Atlas Maps"), titles(secondPage.projects()));

		assertEquals(List.of("Soft Glow", "Crisp UI"), titles(TestGame.join(client.searchProjects("", BrowseContentType.RESOURCE_PACKS, 0, 10)).projects()));
		// The query narrows the mods to the two with lantern in them.
		assertEquals(List.of("Lantern Lib", "Sky Lanterns"), titles(TestGame.join(client.searchProjects("lantern", BrowseContentType.MODS, 0, 10)).projects()));
	}

	@Test
	void installPlanFollowsRequiredDependenciesAndLeavesInstalledOnesOut() throws Exception {
		ModrinthModels.ModrinthProject skyLanterns = TestGame.join(client.getProjectDetails("sky-lanterns"));
		ModrinthModels.InstallPlan plan = TestGame.join(client.getInstallPlan(skyLanterns, Set.of()));
		// 3.0.0 is the first version the server lists for the game version and loader.
		assertEquals("3.0.0", plan.version().versionNumber());
		// Each dependency comes after its own: Lantern Lib (pinned) needs Basalt API (its newest for 1.21.6).
		assertEquals(List.of("Basalt API 2.1.0", "Lantern Lib 1.4.0"), plan.missingDependencies().stream()
				.map(component -> component.project().title() + " " + component.version().versionNumber()).toList());

		// Treating bslt0001 as installed removes Basalt API from the plan, while Lantern Lib is
		// still missing.
		ModrinthModels.InstallPlan withBasalt = TestGame.join(client.getInstallPlan(skyLanterns, Set.of("bslt0001")));
		assertEquals(List.of("Lantern Lib"), withBasalt.missingDependencies().stream().map(component -> component.project().title()).toList());

		ModrinthModels.ModrinthProject quietMenus = TestGame.join(client.getProjectDetails("quiet-menus"));
		// Quiet Menus has only optional dependencies, and those are skipped.
		assertTrue(TestGame.join(client.getInstallPlan(quietMenus, Set.of())).missingDependencies().isEmpty(), "optional dependencies stay out");
	}

	@Test
	void installPlanFailsWithoutACompatibleVersion() throws Exception {
		ModrinthModels.ModrinthProject oldTrails = TestGame.join(client.getProjectDetails("old-trails"));
		// newestVersion finds an empty list and throws, and get() reports the IOException as the
		// cause.
		ExecutionException failure = assertThrows(ExecutionException.class, () -> TestGame.join(client.getInstallPlan(oldTrails, Set.of())));
		assertTrue(failure.getCause().getMessage().contains("No version of Old Trails"));
	}

	@Test
	void lookupMapsKnownHashesToProjects() throws Exception {
		byte[] file = Files.readAllBytes(Path.of("stubs/data/files/soft-glow-1.2.zip"));
		// SHA-1 of the file in lowercase hex, which is the form the lookup's keys take.
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(file));
		String unknown = "0".repeat(40);
		// The second hash is not known to the server, so only the first maps to a project.
		assertEquals(Map.of(hash, "sftg0014"), TestGame.join(client.lookupInstalledProjects(List.of(hash, unknown))));
		// An empty list completes at once with an empty map, and no request is sent.
		assertEquals(Map.of(), TestGame.join(client.lookupInstalledProjects(List.of())));
	}

	@Test
	void downloadFailsOnAnErrorStatus() throws Exception {
		assertEquals("Stand-in download: crisp-ui-3.0.zip\n", new String(TestGame.join(client.downloadBytes(TestGame.fileUrl("files/crisp-ui-3.0.zip")))));
		ExecutionException failure = assertThrows(ExecutionException.class, () -> TestGame.join(client.downloadBytes(TestGame.fileUrl("files/missing.jar"))));
		// send turns the 404 status into an IOException whose message starts with the status.
		assertTrue(failure.getCause().getMessage().startsWith("HTTP 404"));
	}
}
