/*
 * Exercises the app components section of project properties in a studio session. The first test
 * opens the properties page, finds the add button by its style name, clicks it twice and counts
 * DownloadDescriptorDialog windows, which must be one. The second test writes an add-on into the
 * local Maven repository and adds the same component twice through downloadDescriptor. It then
 * checks that this yields one picker row and one value. Afterwards it deletes the add-on and its
 * cache entries.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.common.Studio;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The project properties' app components: "+" opens the component download dialog (the project's
 * platform is past 6.3), once only while it is open.
 */
class AddComponentDependencyListenerTest {

    @TempDir
    Path dir;

    @Test
    void plusOpensTheComponentDialogOnce() throws Exception {
        // try-with-resources closes the fixture even when an assertion fails.
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
            // Edit opens the page once the project's Gradle properties have been read
            studio.await(() -> {
                click(navigator, "edit");
                return studio.page() instanceof ProjectPropertiesPage;
            });
            // The button is looked up inside ComponentBaseProjectsLayout by its style name, not by
            // its caption.
            Button plus = studio.ui(() -> find(find(studio.page().getPageLayout(), ComponentBaseProjectsLayout.class, l -> true),
                    Button.class, b -> "add-dependency-btn".equals(b.getStyleName())));

            studio.ui(() -> plus.click());
            // The second click comes while the first dialog is still open; the count below shows
            // that it added no window.
            studio.ui(() -> plus.click());
            long dialogs = studio.ui(() -> studio.app.getWindows().stream().filter(w -> w instanceof DownloadDescriptorDialog).count());
            assertEquals(1, dialogs, "windows: " + studio.ui(() -> studio.app.getWindows()));
        }
    }

    /** The same app component added twice has one row, as it has one entry. */
    @Test
    void componentAddedTwiceHasOneRow() throws Exception {
        // The add-on goes under the user's real home .m2 repository, outside the temp directory,
        // which is why the finally block deletes it.
        Path m2 = Paths.get(System.getProperty("user.home"), ".m2", "repository", "com", "company", "addon");
        // The studio's cache folder under its conf path; the entries that downloading creates
        // there are removed in finally.
        Path cache = Studio.getConfPath().resolve("cache");
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            PlatformProjectTest.writeAddon(m2.resolve("addon-global").resolve("1.0"));
            ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
            studio.await(() -> {
                click(navigator, "edit");
                return studio.page() instanceof ProjectPropertiesPage;
            });
            studio.ui(() -> {
                ComponentBaseProjectsLayout components = find(studio.page().getPageLayout(), ComponentBaseProjectsLayout.class, l -> true);
                for (int i = 0; i < 2; i++) {
                    // Each call must return true, including the second one, made with the
                    // component already present.
                    assertTrue(components.downloadDescriptor("com.company.addon", "addon-global", "1.0", true,
                            components.repositoryField.getRepositories()));
                }
                int[] rows = {0};
                // find serves only to count here. The predicate increments rows[0] on each
                // matching field, and because the old count is never below zero it always returns
                // false, so every PickerField is visited. An array holds the count because the
                // lambda cannot assign a local.
                find(components, PickerField.class, f -> "com.company.addon:addon-global:1.0".equals(f.getValue()) && rows[0]++ < 0);
                assertEquals(1, rows[0]);
                // The layout's value list itself holds one entry.
                assertEquals(1, components.getValue().size());
            });
        } finally {
            PlatformArtifacts.delete(m2);
            PlatformArtifacts.delete(cache.resolve("com.company.addon"));
            PlatformArtifacts.delete(cache.resolve("__pom__"));
        }
    }
}
