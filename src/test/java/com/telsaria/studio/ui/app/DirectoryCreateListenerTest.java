/*
 * Starts the studio without importing a project and opens the folder browser from the settings'
 * Java home field. It selects a workspace folder and uses + to enter a nested name. It then checks
 * that both folder levels exist on disk, that the tree's value is the new inner folder, and that
 * the input dialog is gone from the application's windows.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Tree;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The folder browser of the studio settings: "+" asks for a folder name, and OK creates the folder
 * under the selected one and selects it in the tree.
 */
class DirectoryCreateListenerTest {

    @TempDir
    Path dir;

    @Test
    void plusCreatesTheNamedFolderAndSelectsIt() throws Exception {
        // No project is imported, since the settings button is reached from the project selection
        // screen.
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> { }, false)) {
            Path parent = Files.createDirectories(dir.resolve("workspace"));
            studio.ui(() -> studio.button("ProjectSelectionScreen.settings").click());
            SettingsLayout settings = studio.ui(() -> studio.find(SettingsLayout.class, s -> true));
            studio.ui(() -> settings.javaHomeField.getActionButton("javaHomeAction").click());
            WorkspaceBrowseWindow browser = studio.ui(() -> studio.find(WorkspaceBrowseWindow.class, w -> true));
            assertNotNull(browser, "the folder browser is open");

            studio.ui(() -> {
                // Selecting the parent in the tree tells the + action where to create the folder.
                StudioSessionFixture.find(browser, Tree.class, t -> true).setValue(parent.toFile());
                StudioSessionFixture.click(browser, "+");
            });
            InputDialog input = studio.ui(() -> studio.find(InputDialog.class, w -> true));
            assertNotNull(input, "the folder name is asked");
            studio.ui(() -> {
                // A name with a slash checks that the intermediate folder is created along with
                // the last one.
                input.getTextField().setValue("a/b");
                StudioSessionFixture.click(input, "Ctrl+Enter");
            });

            Path created = parent.resolve("a").resolve("b");
            assertTrue(Files.isDirectory(created), "both levels are created");
            assertEquals(created.toFile(), studio.ui(() -> browser.tree.getValue()));
            assertFalse(studio.ui(() -> studio.app.getWindows().contains(input)), "the name dialog closes");
        }
    }
}
