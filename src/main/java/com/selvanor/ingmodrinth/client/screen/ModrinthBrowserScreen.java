/*
 * Lets the player search Modrinth projects of one content type, page through the results and
 * install the selected project together with its missing required dependencies. Building the
 * widgets starts a scan of installed mods, and that scan starts the first search. A search
 * response selects the first result, which requests an install plan, and the install button runs
 * that plan after an optional confirmation dialog. Every asynchronous completion is posted through
 * class_310.method_1551().execute before it touches screen fields. Stale responses are dropped
 * with a request counter or a check on the selected project id. The API client, installed index,
 * installer, icon cache and saved page size are static, so they are shared by all instances of
 * this screen.
 */
package com.selvanor.ingmodrinth.client.screen;

import com.selvanor.ingmodrinth.client.modrinth.InstalledModIndex;
import com.selvanor.ingmodrinth.client.modrinth.ModInstallManager;
import com.selvanor.ingmodrinth.client.modrinth.ModrinthApiClient;
import com.selvanor.ingmodrinth.client.modrinth.ModrinthModels;
import com.selvanor.ingmodrinth.client.render.IconTextureCache;
import com.selvanor.ingmodrinth.config.InGameModrinthConfig;

import java.nio.file.Path;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

public class ModrinthBrowserScreen extends class_437 {
    /**
     * Static, so the installed-mod index, the icon cache and the client survive closing and
     * reopening the screen; the index and install manager are both built on this same client.
     */
    private static final ModrinthApiClient API_CLIENT = new ModrinthApiClient();
    private static final InstalledModIndex INSTALLED_MOD_INDEX = new InstalledModIndex(API_CLIENT);
    private static final ModInstallManager INSTALL_MANAGER = new ModInstallManager(API_CLIENT, INSTALLED_MOD_INDEX);
    private static final IconTextureCache ICON_CACHE = new IconTextureCache(API_CLIENT);

    private static final int OUTER_PADDING = 16;
    private static final int TOP_BAR_HEIGHT = 28;
    private static final int BOTTOM_BAR_HEIGHT = 64;
    private static final int PANEL_GAP = 10;
    /**
     * Used both to draw each result row and to hit-test clicks on rows; visibleEntries also
     * divides the panel height by it, so changing it changes drawing, clicking and scrolling
     * together.
     */
    private static final int LIST_ENTRY_HEIGHT = 56;
    // Line height of the vanilla text renderer.
    private static final int FONT_HEIGHT = 9;

    /**
     * Static, so a page size picked with cyclePageSize carries over to the next instance, which
     * copies it into pageSize when it is constructed.
     */
    private static int savedPageSize = 20;

    private final class_437 parent;

    private class_342 searchField;
    private class_4185 searchButton;
    private class_4185 refreshInstalledButton;
    private class_4185 contentTypeButton;
    private class_4185 pageSizeButton;
    private class_4185 confirmationButton;
    private class_4185 previousPageButton;
    private class_4185 nextPageButton;
    private class_4185 installButton;
    private class_4185 openProjectButton;
    private class_4185 locateButton;

    /**
     * Always replaced by a new list and never edited in place; hydrateResultDetails copies it
     * before changing one entry.
     */
    private List<ModrinthModels.ModrinthProject> results = List.of();
    private ModrinthModels.ModrinthProject selectedProject;
    private ModrinthModels.InstallPlan selectedPlan;
    /**
     * Index of the first result row drawn; the wheel handler keeps it between 0 and results.size()
     * minus visibleEntries().
     */
    private int scrollOffset;
    /**
     * Starts true so the list reads "Loading results..." before the first search, and so a widget
     * rebuild in that state does not start a second search.
     */
    private boolean loadingSearch = true;
    private boolean loadingInstallPlan;
    private boolean installing;
    /**
     * Stays false until the first installed-mod scan finishes, even if it fails; while false the
     * install button is disabled and currentInstalledProjects returns an empty set.
     */
    private boolean installedIndexReady;
    private boolean refreshingInstalled;
    private ModrinthModels.BrowseContentType currentContentType = ModrinthModels.BrowseContentType.MODS;
    private int pageSize = savedPageSize;
    private int currentPage;
    private int totalHits;
    /**
     * Holds the plan and project captured when install is pressed, so the confirmation callback
     * installs exactly what was selected at that moment; cleared after every install or cancel.
     */
    private ModrinthModels.InstallPlan pendingInstallPlan;
    private ModrinthModels.ModrinthProject pendingInstallProject;
    private String searchText = "";
    // Counts started searches, so only the newest one's response is shown.
    private int searchRequest;
    /**
     * Set while startSearch writes the normalized text back into the field, so the field's change
     * listener does not start a second search from inside the first.
     */
    private boolean suppressSearchFieldListener;

    private String statusMessage = "Loading installed mods...";
    private int statusColor = 0xAAAAAA;

    /**
     * parent is the screen shown again when this one closes.
     */
    public ModrinthBrowserScreen(class_437 parent) {
        super(class_2561.method_43470("InGame Modrinth"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Runs every time the widgets are built, which can be more than once for one instance; all
        // widgets are created fresh here, so state lives in the fields rather than the widgets.
        super.method_25426();

        // Reads the text from the old field when there is one, so a rebuild keeps what was typed;
        // on the first build it falls back to searchText.
        String previousSearch = searchField != null ? searchField.method_1882() : searchText;
        method_37067();

        LayoutMetrics layout = layout();
        int contentTop = layout.topBarY();
        // Leaves room for padding and the four top-row buttons (76, 110, 88 and 76 wide) plus 20
        // for gaps; for a width of 854 this gives 854-32-76-110-88-76-20 = 452, with a floor of
        // 240.
        int searchWidth = Math.max(240, this.field_22789 - OUTER_PADDING * 2 - 76 - 110 - 88 - 76 - 20);
        searchField = new class_342(this.field_22793, OUTER_PADDING, contentTop, searchWidth, 20, class_2561.method_43470("Search"));
        searchField.method_1880(64);
        searchField.method_1852(previousSearch);
        // Every edit of the field goes through onSearchTextChanged, so searches start as the
        // player types.
        searchField.method_1863(value -> onSearchTextChanged());
        method_37063(searchField);

        // The top buttons sit at buttonX, +82, +198 and +292; each offset is the previous offset
        // plus the previous button's width plus a 6-pixel gap (0+76+6 = 82, 82+110+6 = 198,
        // 198+88+6 = 292).
        int buttonX = OUTER_PADDING + searchWidth + 6;
        int bottomRight = this.field_22789 - OUTER_PADDING;
        int installWidth = 104;
        int locateWidth = 64;
        int openWidth = 56;
        int autoWidth = 92;
        int navWidth = 78;
        int bottomGap = 6;

        // The bottom row is laid out right to left from the right edge, 6 pixels apart; for a
        // width of 854: installX 734, locateX 664, openX 602, autoX 504, nextX 420, prevX 336.
        int installX = bottomRight - installWidth;
        int locateX = installX - bottomGap - locateWidth;
        int openX = locateX - bottomGap - openWidth;
        int autoX = openX - bottomGap - autoWidth;
        int nextX = autoX - bottomGap - navWidth;
        int prevX = nextX - bottomGap - navWidth;

        searchButton = method_37063(class_4185.method_46430(class_2561.method_43470("Search"), button -> startSearch(0))
                .method_46434(buttonX, contentTop, 76, 20)
                .method_46431());
        contentTypeButton = method_37063(class_4185.method_46430(class_2561.method_43470(currentContentType.label()), button -> cycleContentType())
                .method_46434(buttonX + 82, contentTop, 110, 20)
                .method_46431());
        // The starting labels of the page-size and auto buttons are placeholders;
        // updateButtonStates rewrites both from pageSize and the config.
        pageSizeButton = method_37063(class_4185.method_46430(class_2561.method_43470("20 / page"), button -> cyclePageSize())
                .method_46434(buttonX + 198, contentTop, 88, 20)
                .method_46431());
        refreshInstalledButton = method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> refreshCurrentView())
                .method_46434(buttonX + 292, contentTop, 76, 20)
                .method_46431());

        confirmationButton = method_37063(class_4185.method_46430(class_2561.method_43470("Auto: Off"), button -> toggleInstallConfirmation())
                .method_46434(autoX, layout.buttonRowY(), autoWidth, 20)
                .method_46431());
        installButton = method_37063(class_4185.method_46430(class_2561.method_43470(installButtonLabel()), button -> onInstallPressed())
                .method_46434(installX, layout.buttonRowY(), installWidth, 20)
                .method_46431());
        locateButton = method_37063(class_4185.method_46430(class_2561.method_43470("Show"), button -> locateSelectedInstalledFile())
                .method_46434(locateX, layout.buttonRowY(), locateWidth, 20)
                .method_46431());
        openProjectButton = method_37063(class_4185.method_46430(class_2561.method_43470("Open"), button -> openSelectedProjectLink())
                .method_46434(openX, layout.buttonRowY(), openWidth, 20)
                .method_46431());
        // This button closes the screen through method_25419, which shows the parent again.
        method_37063(class_4185.method_46430(class_5244.field_24339, button -> method_25419())
                .method_46434(OUTER_PADDING, layout.buttonRowY(), 110, 20)
                .method_46431());
        previousPageButton = method_37063(class_4185.method_46430(class_2561.method_43470("< Prev"), button -> changePage(-1))
                .method_46434(prevX, layout.buttonRowY(), navWidth, 20)
                .method_46431());
        nextPageButton = method_37063(class_4185.method_46430(class_2561.method_43470("Next >"), button -> changePage(1))
                .method_46434(nextX, layout.buttonRowY(), navWidth, 20)
                .method_46431());

        // On the first build the installed mods are scanned and a search follows; a rebuild with
        // no results and no pending search starts a search at page 0; any other rebuild only
        // refreshes the button states.
        if (!installedIndexReady) {
            refreshInstalledMods(true);
        } else if (results.isEmpty() && !loadingSearch) {
            startSearch(0);
        } else {
            updateButtonStates();
        }
    }

    /**
     * Only the MODS type scans installed files; for other types it goes straight to a search of
     * the current page or a button refresh.
     */
    private void refreshInstalledMods(boolean searchAfterRefresh) {
        if (currentContentType != ModrinthModels.BrowseContentType.MODS) {
            if (searchAfterRefresh) {
                startSearch(currentPage);
            } else {
                updateButtonStates();
            }
            return;
        }

        refreshingInstalled = true;
        if (searchAfterRefresh) {
            // Only the search-after-refresh path marks the index not ready, which disables the
            // install button until the scan completes; a plain refresh keeps the button usable.
            installedIndexReady = false;
        }
        setStatus("Scanning installed mods...", 0xAAAAAA);
        updateButtonStates();

        // The scan completes off this screen's thread, so its result is posted back through the
        // client executor; ready is set even on failure so that browsing still works.
        INSTALLED_MOD_INDEX.refresh().whenComplete((installed, throwable) -> class_310.method_1551().execute(() -> {
            refreshingInstalled = false;
            installedIndexReady = true;
            if (throwable != null) {
                setStatus("Installed-mod scan failed, but browsing still works.", 0xE0C070);
            } else {
                setStatus(results.isEmpty() ? "Scanning installed mods..." : "Installed mods refreshed.", 0x88CC88);
            }
            if (searchAfterRefresh) {
                startSearch(currentPage);
            } else {
                updateButtonStates();
            }
        }));
    }

    /**
     * Trims the typed text, writes it back, and clears the selection, plan and scroll, so the
     * details panel is empty while the new page loads; negative pages become 0.
     */
    private void startSearch(int page) {
        this.searchText = normalizeSearch(searchField.method_1882());
        this.suppressSearchFieldListener = true;
        this.searchField.method_1852(this.searchText);
        this.suppressSearchFieldListener = false;
        this.currentPage = Math.max(0, page);
        this.loadingSearch = true;
        this.selectedProject = null;
        this.selectedPlan = null;
        this.scrollOffset = 0;
        setStatus("Searching " + currentContentType.label().toLowerCase(Locale.US) + " for \"" + this.searchText + "\"...", 0xAAAAAA);
        updateButtonStates();

        int request = ++this.searchRequest;
        // The request number is captured in the callback and compared with searchRequest when the
        // response arrives.
        API_CLIENT.searchProjects(this.searchText, currentContentType, currentPage, pageSize).whenComplete((pageResult, throwable) -> class_310.method_1551().execute(() -> {
            // A response for an older search is ignored; the newer search has its own request.
            if (request != searchRequest) {
                return;
            }

            loadingSearch = false;
            if (throwable != null) {
                results = List.of();
                totalHits = 0;
                setStatus("Search failed. Check your connection and try again.", 0xFF9090);
                updateButtonStates();
                return;
            }

            // pageResult supplies the page of projects and the total count across all pages, which
            // the page buttons and page summary use.
            results = pageResult.projects();
            totalHits = pageResult.totalHits();
            if (results.isEmpty()) {
                setStatus("No " + currentContentType.label().toLowerCase(Locale.US) + " matched \"" + searchText + "\".", 0xE0C070);
                updateButtonStates();
                return;
            }

            // Shows a one-based range; for example, offset 20 with 20 results and 137 hits gives
            // "Showing 21-40 of 137.".
            setStatus(
                "Showing " + (pageResult.offset() + 1) + "-"
                    + (pageResult.offset() + results.size()) + " of " + totalHits + ".",
                0x88CC88
            );
            // Starts icon and detail lookups for sparse entries, then selects the first result,
            // which starts its install-plan request.
            hydrateResultDetails(results);
            selectProject(results.getFirst());
        }));
    }

    private void cycleContentType() {
        currentContentType = currentContentType.next();
        // Restarts at page 0, since the current page index refers to the previous type's results.
        startSearch(0);
    }

    private void cyclePageSize() {
        // Cycles 10 to 20 to 50 and back to 10; any other value becomes 10; the search restarts at
        // page 0 because the old page index would mean a different offset with the new size.
        pageSize = pageSize == 10 ? 20 : pageSize == 20 ? 50 : 10;
        savedPageSize = pageSize;
        startSearch(0);
    }

    private void changePage(int delta) {
        // Only clamped at 0, so Prev on page 0 does nothing; there is no upper limit here, and the
        // Next button is disabled by updateButtonStates when no further page exists.
        int nextPage = Math.max(0, currentPage + delta);
        if (nextPage == currentPage) {
            return;
        }
        startSearch(nextPage);
    }

    private void toggleInstallConfirmation() {
        // Flips the stored config flag; the button label shows "Auto: On" when confirmation is
        // off, because installs then run without a dialog.
        InGameModrinthConfig.setInstallConfirmation(!InGameModrinthConfig.installConfirmation());
        updateButtonStates();
    }

    private void openSelectedProjectLink() {
        if (selectedProject == null) {
            return;
        }

        // The URL is built before the dialog opens, so the link opened is the one shown in the
        // dialog.
        String url = projectUrl(selectedProject);
        this.field_22787.method_1507(new class_410(confirmed -> {
            // The dialog callback first shows this screen again, then opens the URL only if the
            // player confirmed.
            this.field_22787.method_1507(this);
            if (confirmed) {
                class_156.method_668().method_670(url);
            }
        }, class_2561.method_43470("Open Link"),
            class_2561.method_43470("Open this Modrinth page in your default browser?\n" + url),
            class_2561.method_43470("Open"),
            class_5244.field_24335));
    }

    private void locateSelectedInstalledFile() {
        if (selectedProject == null) {
            return;
        }

        // Uses the first path the index holds for the project; none means the project was never
        // seen on disk or remembered after an install.
        Path installedPath = INSTALLED_MOD_INDEX.firstInstalledPath(selectedProject.projectId());
        if (installedPath == null) {
            setStatus("Could not locate an installed file for this project.", 0xE0C070);
            return;
        }

        try {
            Path absolutePath = installedPath.toAbsolutePath().normalize();
            // Starts an external explorer.exe process that selects the file; if the process cannot
            // be started, the exception becomes a status message.
            new ProcessBuilder("explorer.exe", "/select,", absolutePath.toString()).start();
        } catch (Exception exception) {
            setStatus("Failed to open File Explorer.", 0xFF9090);
        }
    }

    private void refreshCurrentView() {
        // For mods the installed index is rescanned before the current page is searched again;
        // other types only search the current page again.
        if (currentContentType == ModrinthModels.BrowseContentType.MODS) {
            refreshInstalledMods(true);
        } else {
            startSearch(currentPage);
        }
    }

    private void onSearchTextChanged() {
        if (suppressSearchFieldListener) {
            return;
        }
        String normalized = normalizeSearch(searchField.method_1882());
        // Leaves out edits that only change surrounding whitespace while results are shown; with
        // no results, even the same text searches again.
        if (normalized.equals(searchText) && !results.isEmpty()) {
            return;
        }
        startSearch(0);
    }

    /**
     * Only entries without an icon URL are fetched in full; each response is matched back by its
     * index in results at send time.
     */
    private void hydrateResultDetails(List<ModrinthModels.ModrinthProject> projects) {
        for (int i = 0; i < projects.size(); i++) {
            ModrinthModels.ModrinthProject project = projects.get(i);
            if (project.iconUrl() == null || project.iconUrl().isBlank()) {
                final int index = i;
                API_CLIENT.getProjectDetails(project.projectId()).whenComplete((fullProject, throwable) -> class_310.method_1551().execute(() -> {
                    // Drops the response if it failed, if the list has since shrunk, or if the
                    // entry at that index is now a different project because a newer search
                    // replaced results; safe turns a null or blank id into "Unknown" so equals has
                    // a non-null receiver.
                    if (throwable != null || fullProject == null || index >= results.size() || !safe(results.get(index).projectId()).equals(fullProject.projectId())) {
                        return;
                    }
                    List<ModrinthModels.ModrinthProject> updated = new ArrayList<>(results);
                    updated.set(index, mergeProject(project, fullProject));
                    // Stored as a fresh copy so the list is never edited in place.
                    this.results = List.copyOf(updated);
                    // Keeps the selection pointing at the merged entry, so the details panel shows
                    // the new icon and the row highlight, which uses equals, still matches.
                    if (selectedProject != null && selectedProject.projectId().equals(fullProject.projectId())) {
                        this.selectedProject = updated.get(index);
                    }
                }));
            }
        }
    }

    private void selectProject(ModrinthModels.ModrinthProject project) {
        if (project == null) {
            return;
        }

        // Clears the previous plan at once so that the install button cannot use it while the new
        // one loads.
        selectedProject = project;
        selectedPlan = null;
        loadingInstallPlan = true;
        setStatus("Loading details for " + safe(project.title()) + "...", 0xAAAAAA);
        updateButtonStates();

        // Passes the installed project ids so the plan can tell which dependencies are missing;
        // before the index is ready this set is empty.
        API_CLIENT.getInstallPlan(project, currentInstalledProjects()).whenComplete((plan, throwable) -> class_310.method_1551().execute(() -> {
            // A response for a project that is no longer selected is dropped, leaving
            // loadingInstallPlan set for the current request.
            if (selectedProject == null || !selectedProject.projectId().equals(project.projectId())) {
                return;
            }

            loadingInstallPlan = false;
            if (throwable != null) {
                selectedPlan = null;
                setStatus("Could not load install details for " + safe(project.title()) + ".", 0xFF9090);
            } else {
                selectedPlan = plan;
                if (isSelectedProjectInstalled()) {
                    setStatus(safe(project.title()) + " is already installed.", 0x88CC88);
                } else if (plan.missingDependencies().isEmpty()) {
                    setStatus("Ready to install " + safe(project.title()) + ".", 0x88CC88);
                } else {
                    // Chooses singular or plural; 1 gives "1 required dependency." and 3 gives "3
                    // required dependencies.".
                    setStatus(
                        "Install will include " + plan.missingDependencies().size()
                            + " required dependenc" + (plan.missingDependencies().size() == 1 ? "y." : "ies."),
                        0xE0C070
                    );
                }
            }
            updateButtonStates();
        }));
    }

    private void onInstallPressed() {
        // Nothing happens without a selection, during an install, when the project is already
        // installed, or before its plan has loaded.
        if (selectedProject == null || installing || isSelectedProjectInstalled()) {
            return;
        }
        if (selectedPlan == null) {
            return;
        }

        pendingInstallProject = selectedProject;
        pendingInstallPlan = selectedPlan;
        String dependencyMessage = selectedPlan.missingDependencies().isEmpty()
            ? "Install " + safe(selectedProject.title()) + " to " + installTargetDescription() + "?"
            : "Install " + safe(selectedProject.title()) + " and " + selectedPlan.missingDependencies().size()
                + " required dependenc" + (selectedPlan.missingDependencies().size() == 1 ? "y" : "ies") + " to " + installTargetDescription() + "?";

        // With confirmation off, the install runs at once and the pending fields are cleared right
        // away, since no dialog will read them.
        if (!InGameModrinthConfig.installConfirmation()) {
            runInstall(pendingInstallPlan, pendingInstallProject);
            pendingInstallPlan = null;
            pendingInstallProject = null;
            return;
        }

        this.field_22787.method_1507(new class_410(
            this::handleInstallConfirmation,
            class_2561.method_43470("Confirm Install"),
            class_2561.method_43470(dependencyMessage)
        ));
    }

    /**
     * Shows this screen again before installing, so status updates land on the visible screen; the
     * pending fields are cleared whether or not the player confirmed.
     */
    private void handleInstallConfirmation(boolean confirmed) {
        this.field_22787.method_1507(this);
        if (confirmed) {
            runInstall(pendingInstallPlan, pendingInstallProject);
        }
        pendingInstallPlan = null;
        pendingInstallProject = null;
    }

    /**
     * Null arguments give a status message and no install.
     */
    private void runInstall(ModrinthModels.InstallPlan plan, ModrinthModels.ModrinthProject project) {
        if (plan == null || project == null) {
            setStatus("Install details are not ready yet.", 0xFF9090);
            updateButtonStates();
            return;
        }

        // installing disables search, paging, type, page size and auto buttons until the callback
        // resets it.
        installing = true;
        setStatus("Downloading into " + installTargetDescription() + "...", 0xAAAAAA);
        updateButtonStates();

        INSTALL_MANAGER.install(plan).whenComplete((result, throwable) -> class_310.method_1551().execute(() -> {
            // The catch makes sure an error while handling the result still clears installing and
            // re-enables the buttons.
            try {
                installing = false;
                // Selection and plan are restored to the installed ones before
                // handleInstallSuccess, which reads both, because the user may have selected
                // something else during the download; that selection's plan response is then
                // ignored, so the plan is no longer loading.
                selectedProject = project;
                selectedPlan = plan;
                loadingInstallPlan = false;

                if (throwable != null) {
                    // Takes the cause one level down when present, so the message shows the
                    // underlying error rather than its wrapper; safe turns a null message into
                    // "Unknown".
                    Throwable root = throwable.getCause() != null ? throwable.getCause() : throwable;
                    setStatus("Install failed: " + safe(root.getMessage()), 0xFF9090);
                } else if (result != null) {
                    handleInstallSuccess(result);
                } else {
                    setStatus("Install failed for an unknown reason.", 0xFF9090);
                }

                updateButtonStates();
            } catch (Throwable callbackError) {
                installing = false;
                setStatus("Install failed: " + safe(callbackError.getMessage()), 0xFF9090);
                updateButtonStates();
            }
        }));
    }

    /**
     * Marks the project and each of its missing dependencies as installed in the index, so rows
     * and buttons show "Installed" without a rescan.
     */
    private void handleInstallSuccess(ModInstallManager.InstallResult result) {
        if (selectedProject != null) {
            INSTALLED_MOD_INDEX.markInstalled(selectedProject.projectId());
            if (!result.installedPaths().isEmpty()) {
                // The last path in the result is remembered for the project, which the Show button
                // later opens.
                INSTALLED_MOD_INDEX.rememberInstalledPath(selectedProject.projectId(), result.installedPaths().getLast());
            }
            List<ModrinthModels.InstallableComponent> dependencies = selectedPlan == null ? List.of() : selectedPlan.missingDependencies();
            for (ModrinthModels.InstallableComponent dependency : dependencies) {
                INSTALLED_MOD_INDEX.markInstalled(dependency.project().projectId());
            }
        }

        String targetLabel = currentContentType.installFolderLabel();
        if (currentContentType == ModrinthModels.BrowseContentType.MODS) {
            // A count of 0 or 1 uses the single-item message; larger counts name the number, for
            // example "Installed 3 jars.".
            if (result.installedCount() <= 1) {
                setStatus("Installed successfully. Restart Minecraft to load the new mod.", 0x88CC88);
            } else {
                setStatus("Installed " + result.installedCount() + " jars. Restart Minecraft to load them.", 0x88CC88);
            }
        } else if (result.installedCount() <= 1) {
            setStatus("Installed successfully to " + targetLabel + ".", 0x88CC88);
        } else {
            setStatus("Installed " + result.installedCount() + " files to " + targetLabel + ".", 0x88CC88);
        }
    }

    private Set<String> currentInstalledProjects() {
        // An empty set before the first scan makes plan requests treat nothing as installed.
        return installedIndexReady ? INSTALLED_MOD_INDEX.installedProjectIds() : Set.of();
    }

    private boolean isSelectedProjectInstalled() {
        return selectedProject != null && INSTALLED_MOD_INDEX.isInstalled(selectedProject.projectId());
    }

    /**
     * Recomputes every button's enabled state, label and tooltip from the screen fields; each
     * widget is checked for null so the method can run before the widgets exist.
     */
    private void updateButtonStates() {
        if (searchButton != null) {
            searchButton.field_22763 = !loadingSearch && !installing;
        }
        if (contentTypeButton != null) {
            contentTypeButton.method_25355(class_2561.method_43470(currentContentType.label()));
            contentTypeButton.field_22763 = !loadingSearch && !installing;
        }
        if (pageSizeButton != null) {
            pageSizeButton.method_25355(class_2561.method_43470(pageSize + " / page"));
            pageSizeButton.field_22763 = !loadingSearch && !installing;
        }
        if (confirmationButton != null) {
            confirmationButton.method_25355(class_2561.method_43470("Auto: " + (InGameModrinthConfig.installConfirmation() ? "Off" : "On")));
            confirmationButton.field_22763 = !installing;
            confirmationButton.method_47400(class_7919.method_47407(class_2561.method_43470("Toggle auto-confirm for installs")));
        }
        if (refreshInstalledButton != null) {
            refreshInstalledButton.field_22763 = !installing && !refreshingInstalled;
            refreshInstalledButton.method_25355(class_2561.method_43470(refreshingInstalled ? "Scanning" : "Refresh"));
        }
        if (previousPageButton != null) {
            previousPageButton.field_22763 = !loadingSearch && currentPage > 0;
        }
        if (nextPageButton != null) {
            // Next is enabled only when another page exists; for page 1 with 20 per page, 45 hits
            // gives 40 < 45 (enabled) and 40 hits gives 40 < 40 (disabled).
            nextPageButton.field_22763 = !loadingSearch && ((currentPage + 1) * pageSize) < totalHits;
        }
        if (openProjectButton != null) {
            openProjectButton.field_22763 = selectedProject != null;
            openProjectButton.method_47400(class_7919.method_47407(class_2561.method_43470("Open the selected Modrinth page")));
        }
        if (locateButton != null) {
            locateButton.field_22763 = selectedProject != null
                && isSelectedProjectInstalled()
                && INSTALLED_MOD_INDEX.firstInstalledPath(selectedProject.projectId()) != null;
            locateButton.method_47400(class_7919.method_47407(class_2561.method_43470("Open the installed file's folder")));
        }

        if (installButton == null) {
            return;
        }
        // The tooltip is cleared first, so only the installed and ready states end up with one.
        installButton.method_47400(null);
        if (selectedProject == null) {
            installButton.field_22763 = false;
            installButton.method_25355(class_2561.method_43470("Select a mod"));
            return;
        }

        if (!installedIndexReady) {
            installButton.field_22763 = false;
            installButton.method_25355(class_2561.method_43470("Checking install state"));
            return;
        }

        // Checked before installing, so right after a successful install the button reads
        // "Installed" rather than staying enabled.
        if (isSelectedProjectInstalled()) {
            installButton.field_22763 = false;
            installButton.method_25355(class_2561.method_43470("Installed"));
            installButton.method_47400(class_7919.method_47407(class_2561.method_43470("This project is already installed")));
            return;
        }

        if (installing) {
            installButton.field_22763 = false;
            installButton.method_25355(class_2561.method_43470("Installing..."));
            return;
        }

        if (loadingInstallPlan || selectedPlan == null) {
            installButton.field_22763 = false;
            installButton.method_25355(class_2561.method_43470("Loading details..."));
            return;
        }

        int dependencyCount = selectedPlan.missingDependencies().size();
        installButton.field_22763 = true;
        installButton.method_47400(class_7919.method_47407(class_2561.method_43470("Install the selected project")));
        // With dependencies the label names their count, for example "Install +2 deps".
        installButton.method_25355(dependencyCount == 0
            ? class_2561.method_43470(installButtonLabel())
            : class_2561.method_43470("Install +" + dependencyCount + " deps"));
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Two key codes start a search while the search field has focus; two others move the
        // selection by one whether or not the field has focus; all other keys go to the
        // superclass.
        if (searchField != null && searchField.method_25370() && (keyCode == 257 || keyCode == 335)) {
            startSearch(0);
            return true;
        }
        if (keyCode == 265) {
            moveSelection(-1);
            return true;
        }
        if (keyCode == 264) {
            moveSelection(1);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void moveSelection(int delta) {
        if (results.isEmpty()) {
            return;
        }

        // indexOf uses equals; a selection that is not in the list gives -1, and the next move
        // jumps to the first row.
        int currentIndex = selectedProject == null ? -1 : results.indexOf(selectedProject);
        int nextIndex = currentIndex < 0 ? 0 : class_3532.method_15340(currentIndex + delta, 0, results.size() - 1);
        selectProject(results.get(nextIndex));
        // Scrolls just enough to keep the new row visible; with 5 visible rows and offset 0,
        // moving to index 5 sets the offset to 1.
        if (nextIndex < scrollOffset) {
            scrollOffset = nextIndex;
        } else if (nextIndex >= scrollOffset + visibleEntries()) {
            scrollOffset = nextIndex - visibleEntries() + 1;
        }
    }

    @Override
    public void method_25419() {
        // Closing shows the parent screen again instead of closing all screens.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel event moves exactly one row whatever its size, opposite to the sign of
        // verticalAmount; with 12 results and 5 visible rows the offset stays between 0 and 7.
        int maxEntries = Math.max(0, results.size() - visibleEntries());
        scrollOffset = class_3532.method_15340(scrollOffset - (int) Math.signum(verticalAmount), 0, maxEntries);
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons and the search field over the panels win.
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }

        LayoutMetrics layout = layout();
        int listX = OUTER_PADDING;
        int listY = layout.listY();
        int listWidth = layout.listWidth();

        for (int i = 0; i < visibleEntries(); i++) {
            int index = i + scrollOffset;
            if (index >= results.size()) {
                break;
            }

            int entryY = listY + i * LIST_ENTRY_HEIGHT;
            // The hit box is the row inset by 4 pixels on each side, matching the drawn row
            // background.
            if (mouseX >= listX + 4 && mouseX <= listX + listWidth - 4 && mouseY >= entryY + 4 && mouseY <= entryY + LIST_ENTRY_HEIGHT - 4) {
                selectProject(results.get(index));
                return true;
            }
        }

        // After rows, a click on the link text in the details panel opens the same confirmation as
        // the Open button.
        if (isMouseOverProjectLink(mouseX, mouseY)) {
            openSelectedProjectLink();
            return true;
        }

        return false;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // The frame draws panel backgrounds, headers, the result list, the details panel and the
        // footer, in that order, over what the superclass draws.
        super.method_25394(graphics, mouseX, mouseY, delta);

        drawTextWithShadow(graphics, this.field_22785, OUTER_PADDING, 8, 0xFFFFFF);
        LayoutMetrics layout = layout();
        int listX = OUTER_PADDING;
        int listY = layout.listY();
        int listWidth = layout.listWidth();
        int panelHeight = layout.panelHeight();
        int detailsX = layout.detailsX();
        int detailsWidth = layout.detailsWidth();

        graphics.method_25294(listX, listY, listX + listWidth, listY + panelHeight, 0xB0171B22);
        graphics.method_25294(detailsX, listY, detailsX + detailsWidth, listY + panelHeight, 0xB01B1F27);

        drawTextWithShadow(graphics, class_2561.method_43470("Results"), listX + 8, listY - 14, 0xFFFFFF);
        // The page summary sits 104 pixels left of the list's right edge, but never closer than 70
        // pixels to its left edge on narrow screens.
        drawTextWithShadow(graphics, class_2561.method_43470(pageSummary()).method_27692(class_124.field_1080), Math.max(listX + 70, listX + listWidth - 104), listY - 14, 0xBBBBBB);
        drawTextWithShadow(graphics, class_2561.method_43470("Details").method_27692(class_124.field_1068), detailsX + 8, listY - 14, 0xFFFFFF);

        renderResults(graphics, listX, listY, listWidth, panelHeight);
        renderDetails(graphics, detailsX, listY, detailsWidth, panelHeight);
        renderFooter(graphics);
    }

    private void renderResults(class_332 graphics, int listX, int listY, int listWidth, int panelHeight) {
        // While a search runs the list shows only a loading line; with no results it prompts for a
        // search.
        if (loadingSearch) {
            graphics.method_27534(this.field_22793, class_2561.method_43470("Loading results..."), listX + listWidth / 2, listY + 12, opaque(0xFFFFFF));
            return;
        }
        if (results.isEmpty()) {
            drawWrappedText(graphics, class_2561.method_43470("Search for " + currentContentType.label().toLowerCase(Locale.US) + " above."), listX + 10, listY + 12, listWidth - 20, 0xFFFFFF);
            return;
        }
        for (int i = 0; i < visibleEntries(); i++) {
            int index = i + scrollOffset;
            if (index >= results.size()) {
                break;
            }

            ModrinthModels.ModrinthProject project = results.get(index);
            int entryY = listY + i * LIST_ENTRY_HEIGHT;
            // Highlight and installed state are worked out per row on every frame, so index
            // changes show at once.
            boolean selected = project.equals(selectedProject);
            boolean installed = INSTALLED_MOD_INDEX.isInstalled(project.projectId());
            int background = selected ? 0xCC304A6A : 0x88303540;

            graphics.method_25294(listX + 4, entryY + 4, listX + listWidth - 4, entryY + LIST_ENTRY_HEIGHT - 4, background);
            ICON_CACHE.drawIcon(graphics, project.iconUrl(), listX + 10, entryY + 12, 32);
            drawTextWithShadow(graphics, class_2561.method_43470(trim(project.title(), 26)), listX + 48, entryY + 10, 0xFFFFFF);
            drawTextWithShadow(graphics, class_2561.method_43470("by " + safe(project.author())).method_27692(class_124.field_1080), listX + 48, entryY + 22, 0xC6C6C6);
            drawTextWithShadow(graphics, class_2561.method_43470(formatDownloads(project.downloads()) + " dl").method_27692(class_124.field_1065), listX + 48, entryY + 34, 0xF1D088);
            drawTextWithShadow(graphics, class_2561.method_43470(installed ? "Installed" : "Ready").method_27692(installed ? class_124.field_1060 : class_124.field_1075), listX + listWidth - 68, entryY + 22, 0xFFFFFF);
        }

        if (results.size() > visibleEntries()) {
            drawTextWithShadow(graphics, class_2561.method_43470("Scroll or use arrow keys").method_27692(class_124.field_1063), listX + 10, listY + panelHeight - 12, 0x888888);
        }
    }

    private void renderDetails(class_332 graphics, int x, int y, int width, int panelHeight) {
        if (selectedProject == null) {
            drawWrappedText(graphics, class_2561.method_43470("Pick a mod from the left to view more details and install it into your mods folder."), x + 12, y + 12, width - 24, 0xFFFFFF);
            return;
        }

        // Everything below the description is placed from where the wrapped description ended, so
        // a short description moves the later sections up.
        ICON_CACHE.drawIcon(graphics, selectedProject.iconUrl(), x + 12, y + 12, 48);
        drawTextWithShadow(graphics, class_2561.method_43470(trim(selectedProject.title(), 28)), x + 70, y + 14, 0xFFFFFF);
        drawTextWithShadow(graphics, class_2561.method_43470("by " + safe(selectedProject.author())).method_27692(class_124.field_1080), x + 70, y + 28, 0xCCCCCC);
        drawTextWithShadow(graphics, class_2561.method_43470(formatDownloads(selectedProject.downloads()) + " downloads").method_27692(class_124.field_1065), x + 70, y + 42, 0xE6C36A);

        // The link is one line trimmed to 42 characters at x+12, y+68; isMouseOverProjectLink
        // tests the same box.
        drawWrappedText(graphics, class_2561.method_43470(trim(projectUrl(selectedProject), 42)).method_27692(class_124.field_1062), x + 12, y + 68, width - 24, 0x7FDBFF, 1);
        int fontStep = FONT_HEIGHT + 2;
        int descriptionLines = 3;
        int descriptionBottom = drawWrappedText(graphics, class_2561.method_43470(safeDescription(selectedProject.description())), x + 12, y + 88, width - 24, 0xFFFFFF, descriptionLines);

        // With a three-line description, descriptionBottom is y+88+3*11 = y+121, so the labels
        // fall at y+139, y+152, y+169, y+182 and the dependency header at y+199.
        int versionLabelY = descriptionBottom + 18;
        int versionTextY = versionLabelY + fontStep + 2;
        int installLabelY = versionTextY + fontStep + 6;
        int installTextY = installLabelY + fontStep + 2;
        int dependencyY = installTextY + fontStep + 6;

        // Until the plan arrives or if it failed, the lower sections are replaced by a single
        // message.
        if (loadingInstallPlan) {
            drawWrappedText(graphics, class_2561.method_43470("Loading version and dependency details...").method_27692(class_124.field_1080), x + 12, versionLabelY, width - 24, 0xCCCCCC);
            return;
        }

        if (selectedPlan == null) {
            drawWrappedText(graphics, class_2561.method_43470("Install details are unavailable for this entry right now.").method_27692(class_124.field_1061), x + 12, versionLabelY, width - 24, 0xFF9090);
            return;
        }

        drawTextWithShadow(graphics, class_2561.method_43470("Version").method_27692(class_124.field_1054), x + 12, versionLabelY, 0xFFFFFF);
        drawWrappedText(graphics, class_2561.method_43470(
            safe(selectedPlan.version().name()) + " (" + safe(selectedPlan.version().versionNumber()) + ")"
        ), x + 12, versionTextY, width - 24, 0xFFFFFF, 2);

        drawTextWithShadow(graphics, class_2561.method_43470("Status").method_27692(class_124.field_1054), x + 12, installLabelY, 0xFFFFFF);
        drawWrappedText(graphics, class_2561.method_43470(
            isSelectedProjectInstalled() ? "Already installed in this instance." : "Ready to install."
        ), x + 12, installTextY, width - 24, isSelectedProjectInstalled() ? 0x8ED28E : 0xFFFFFF, 2);

        drawTextWithShadow(graphics, class_2561.method_43470("Dependencies").method_27692(class_124.field_1054), x + 12, dependencyY, 0xFFFFFF);
        if (selectedPlan.missingDependencies().isEmpty()) {
            drawWrappedText(graphics, class_2561.method_43470("No missing required dependencies.").method_27692(class_124.field_1060), x + 12, dependencyY + 14, width - 24, 0x88FF88);
            return;
        }

        // Dependency lines stop once the next one would pass 12 pixels above the panel bottom; the
        // rest are summed up as "+N more" if that line fits.
        int lineY = dependencyY + 14;
        int maxBottom = y + panelHeight - 12;
        int shownDependencies = 0;
        for (ModrinthModels.InstallableComponent dependency : selectedPlan.missingDependencies()) {
            if (lineY + FONT_HEIGHT + 4 > maxBottom) {
                break;
            }
            lineY = drawWrappedText(graphics, class_2561.method_43470("* " + safe(dependency.project().title()) + " - " + safe(dependency.version().versionNumber())), x + 12, lineY, width - 24, 0xFFFFFF) + 2;
            shownDependencies++;
        }

        int remainingDependencies = selectedPlan.missingDependencies().size() - shownDependencies;
        if (remainingDependencies > 0 && lineY + FONT_HEIGHT <= maxBottom) {
            drawWrappedText(graphics, class_2561.method_43470("+" + remainingDependencies + " more").method_27692(class_124.field_1080), x + 12, lineY, width - 24, 0xBBBBBB);
        }
    }

    private void renderFooter(class_332 graphics) {
        int footerY = layout().footerY();
        // The status text is kept narrower than the screen by 196 pixels plus padding, with a
        // floor of 120, and each footer message is cut to one line.
        int footerWidth = Math.max(120, this.field_22789 - OUTER_PADDING * 2 - 196);
        int nextY = drawWrappedText(graphics, class_2561.method_43470(statusMessage), OUTER_PADDING, footerY, footerWidth, statusColor, 1);
        if (currentContentType == ModrinthModels.BrowseContentType.MODS) {
            drawWrappedText(graphics, class_2561.method_43470("Restart Minecraft after installing mods to load them.").method_27692(class_124.field_1063), OUTER_PADDING, nextY, footerWidth, 0x888888, 1);
        }
    }

    /**
     * At least one row even on very short screens; a 332-pixel panel holds 332 / 56 = 5 rows.
     */
    private int visibleEntries() {
        return Math.max(1, layout().panelHeight() / LIST_ENTRY_HEIGHT);
    }

    private void setStatus(String message, int color) {
        statusMessage = message;
        statusColor = color;
    }

    private static String safe(String value) {
        // Used both for display and for id comparisons, so null and blank values both read as
        // "Unknown".
        return value == null || value.isBlank() ? "Unknown" : value;
    }

    private static String safeDescription(String value) {
        return value == null || value.isBlank() ? "No description available." : value;
    }

    /**
     * Longer values are cut to maxLength including the ellipsis; a 30-character title with
     * maxLength 26 becomes the first 23 characters plus "...". Null or blank input becomes
     * "Unknown".
     */
    private static String trim(String value, int maxLength) {
        String safeValue = safe(value);
        return safeValue.length() <= maxLength ? safeValue : safeValue.substring(0, maxLength - 3) + "...";
    }

    private static String normalizeSearch(String value) {
        return value == null ? "" : value.trim();
    }

    private static String formatDownloads(long downloads) {
        // Groups digits US-style whatever the player's locale; 1234567 becomes "1,234,567".
        return NumberFormat.getNumberInstance(Locale.US).format(downloads);
    }

    /**
     * Keeps every non-blank field of the search entry and fills only blank ones from the full
     * project; downloads come from the base unless they are 0 or less, and the id is always the
     * base's.
     */
    private ModrinthModels.ModrinthProject mergeProject(ModrinthModels.ModrinthProject base, ModrinthModels.ModrinthProject fullProject) {
        return new ModrinthModels.ModrinthProject(
            base.projectId(),
            isBlank(base.slug()) ? fullProject.slug() : base.slug(),
            isBlank(base.title()) ? fullProject.title() : base.title(),
            isBlank(base.author()) ? fullProject.author() : base.author(),
            isBlank(base.description()) ? fullProject.description() : base.description(),
            isBlank(base.iconUrl()) ? fullProject.iconUrl() : base.iconUrl(),
            base.downloads() > 0 ? base.downloads() : fullProject.downloads(),
            isBlank(base.projectType()) ? fullProject.projectType() : base.projectType()
        );
    }

    private String pageSummary() {
        // With no known total only the count is shown; otherwise a one-based range, for example
        // page 2, size 20, 15 results, 55 hits gives "41-55/55".
        if (totalHits <= 0) {
            return results.size() + " results";
        }
        int start = currentPage * pageSize + 1;
        int end = Math.min(totalHits, currentPage * pageSize + results.size());
        return start + "-" + end + "/" + totalHits;
    }

    private String installButtonLabel() {
        return "Install";
    }

    private String installTargetDescription() {
        return switch (currentContentType) {
            case MODS -> "your mods folder";
            case RESOURCE_PACKS -> "your resourcepacks folder";
            case SHADERS -> "your shaderpacks folder";
        };
    }

    private String projectUrl(ModrinthModels.ModrinthProject project) {
        // Only "resourcepack" and "shader" get their own path; any other project type links under
        // "mod"; the slug is used when present, otherwise the project id.
        String typePath = switch (project.projectType()) {
            case "resourcepack" -> "resourcepack";
            case "shader" -> "shader";
            default -> "mod";
        };
        String slugOrId = isBlank(project.slug()) ? project.projectId() : project.slug();
        return "https://modrinth.com/" + typePath + "/" + slugOrId;
    }

    private boolean isMouseOverProjectLink(double mouseX, double mouseY) {
        if (selectedProject == null) {
            return false;
        }
        LayoutMetrics layout = layout();
        int x = layout.detailsX();
        int y = layout.listY();
        int width = layout.detailsWidth();
        int linkX = x + 12;
        int linkY = y + 68;
        int linkWidth = width - 24;
        // The box is one line step tall, matching the one-line link drawn in renderDetails.
        int linkHeight = FONT_HEIGHT + 2;
        return mouseX >= linkX && mouseX <= linkX + linkWidth && mouseY >= linkY && mouseY <= linkY + linkHeight;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private int drawWrappedText(class_332 graphics, class_2561 component, int x, int y, int width, int color) {
        // No line limit, so the text wraps for as many lines as it needs.
        return drawWrappedText(graphics, component, x, y, width, color, Integer.MAX_VALUE);
    }

    private int drawWrappedText(class_332 graphics, class_2561 component, int x, int y, int width, int color, int maxLines) {
        int lineY = y;
        int renderedLines = 0;
        for (class_5481 line : this.field_22793.method_1728(component, width)) {
            if (renderedLines >= maxLines) {
                break;
            }
            graphics.method_35720(this.field_22793, line, x, lineY, opaque(color));
            lineY += FONT_HEIGHT + 2;
            renderedLines++;
        }
        return lineY;
    }

    private void drawTextWithShadow(class_332 graphics, class_2561 component, int x, int y, int color) {
        graphics.method_27535(this.field_22793, component, x, y, opaque(color));
    }

    // Gives colors without an alpha channel full opacity.
    private static int opaque(int color) {
        // For example, 0xFFFFFF becomes 0xFFFFFFFF, while 0xB0171B22 keeps its own alpha.
        return (color & 0xFF000000) == 0 ? color | 0xFF000000 : color;
    }

    /**
     * Recomputed from the current screen size on every call; for 854x480 this gives topBarY 34,
     * listY 74, buttonRowY 444, footerY 416, panelHeight 332, listWidth 406, detailsX 432 and
     * detailsWidth 406.
     */
    private LayoutMetrics layout() {
        int topBarY = OUTER_PADDING + 18;
        int listY = topBarY + TOP_BAR_HEIGHT + 12;
        int buttonRowY = this.field_22790 - OUTER_PADDING - 20;
        int footerY = buttonRowY - 28;
        // Minimum sizes keep the panels usable on small windows, even if they then overlap the
        // footer or run past the right edge.
        int panelHeight = Math.max(120, footerY - PANEL_GAP - listY);
        int listWidth = Math.max(220, (this.field_22789 - OUTER_PADDING * 2 - PANEL_GAP) / 2);
        int detailsX = OUTER_PADDING + listWidth + PANEL_GAP;
        int detailsWidth = Math.max(220, this.field_22789 - OUTER_PADDING - detailsX);
        return new LayoutMetrics(topBarY, listY, panelHeight, buttonRowY, footerY, listWidth, detailsX, detailsWidth);
    }

    private record LayoutMetrics(
        int topBarY,
        int listY,
        int panelHeight,
        int buttonRowY,
        int footerY,
        int listWidth,
        int detailsX,
        int detailsWidth
    ) {
    }
}
