/*
 * Lists the world folders in the game directory's saves folder as one button each. A button passes
 * that world's datapacks path to onSelected, and a bottom button calls method_25419, which returns
 * to parent.
 */
package com.selvanor.ingmodrinth.client.screen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;

public class DatapackWorldSelectScreen extends class_437 {
    private final class_437 parent;
    private final Consumer<Path> onSelected;
    /**
     * Cleared and refilled each time method_25426 runs, so buttons match the folders at that
     * moment.
     */
    private final List<Path> worlds = new ArrayList<>();

    public DatapackWorldSelectScreen(class_437 parent, Consumer<Path> onSelected) {
        super(class_2561.method_43470("Select World"));
        this.parent = parent;
        this.onSelected = onSelected;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        method_37067();
        loadWorlds();

        // Buttons start at y 40 and step 24, and the loop stops once y passes field_22790 - 50,
        // with no scrolling. With field_22790 at 240, seven buttons fit (40 to 184), because 208
        // exceeds 190.
        int y = 40;
        for (Path world : worlds) {
            if (y > field_22790 - 50) break;

            // The datapacks path is only resolved, not created, so onSelected may receive a folder
            // that does not exist yet.
            Path datapackDir = world.resolve("datapacks");
            method_37063(class_4185.method_46430(
                            class_2561.method_43470(world.getFileName().toString()),
                            button -> onSelected.accept(datapackDir)
                    ).method_46434(field_22789 / 2 - 100, y, 200, 20)
                    .method_46431());
            y += 24;
        }

        method_37063(class_4185.method_46430(
                        class_5244.field_24339,
                        button -> method_25419()
                ).method_46434(field_22789 / 2 - 100, field_22790 - 28, 200, 20)
                .method_46431());
    }

    private void loadWorlds() {
        worlds.clear();
        Path savesDir = FabricLoader.getInstance().getGameDir().resolve("saves");
        if (!Files.isDirectory(savesDir)) return;

        // Only directories are kept, sorted by lowercase name; an IOException opening the listing
        // leaves the list empty.
        try (Stream<Path> paths = Files.list(savesDir)) {
            paths.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase()))
                    .forEach(worlds::add);
        } catch (IOException ignored) {
        }
    }

    @Override
    public void method_25419() {
        // Passes parent to method_1507 only when field_22787 is non-null.
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 16, 0xFFFFFFFF);
        // Shown only when the saves folder is missing, empty, or could not be listed.
        if (worlds.isEmpty()) {
            context.method_27534(field_22793, class_2561.method_43470("No worlds found in saves."), field_22789 / 2, field_22790 / 2 - 10, 0xFFCCCCCC);
        }
    }
}
