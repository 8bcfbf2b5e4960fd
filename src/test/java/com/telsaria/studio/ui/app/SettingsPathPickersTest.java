/*
 * Opens the studio settings from the welcome screen and fills both path fields through their
 * pickers, checking that each field ends up holding the chosen folder's path. pick does one
 * picker's round trip: its action button opens a WorkspaceBrowseWindow, whose tree gets the folder
 * as its value before the window's OK button is clicked. The two picks run one after the other,
 * each in its own UI calls.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Button;
import com.vaadin.ui.Tree;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The studio settings on the welcome screen: the Java home and Gradle path pickers open the folder
 * browser, and the folder chosen there with OK goes into the picker's field.
 */
class SettingsPathPickersTest {

    @TempDir
    Path dir;

    @Test
    void pickedFoldersFillJavaHomeAndGradlePath() throws Exception {
        // false skips the project import, so the project selection screen with its settings button
        // is showing; the empty consumer keeps the default test settings.
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, config -> { }, false)) {
            Path jdk = Files.createDirectories(dir.resolve("jdk"));
            Path gradle = Files.createDirectories(dir.resolve("gradle"));
            studio.ui(() -> studio.button("ProjectSelectionScreen.settings").click());
            SettingsLayout settings = studio.ui(() -> studio.find(SettingsLayout.class, s -> true));

            pick(studio, settings.javaHomeField, "javaHomeAction", jdk);
            pick(studio, settings.gradlePathField, "gradlePathAction", gradle);

            // String.valueOf turns a null value into the text null, so a field left empty fails
            // the comparison instead of throwing.
            assertEquals(jdk.toString(), studio.ui(() -> String.valueOf(settings.javaHomeField.getValue())));
            assertEquals(gradle.toString(), studio.ui(() -> String.valueOf(settings.gradlePathField.getValue())));
        }
    }

    private static void pick(StudioSessionFixture studio, PickerField field, String action, Path folder) {
        // The click that opens the browser runs in one UI call; the next call then finds the
        // window and chooses the folder.
        studio.ui(() -> field.getActionButton(action).click());
        studio.ui(() -> {
            WorkspaceBrowseWindow browser = studio.find(WorkspaceBrowseWindow.class, w -> true);
            assertNotNull(browser, "the folder browser is open");
            StudioSessionFixture.find(browser, Tree.class, t -> true).setValue(folder.toFile());
            StudioSessionFixture.find(browser, Button.class, b -> "ok".equals(b.getCaption())).click();
        });
    }
}
