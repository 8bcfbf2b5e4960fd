/*
 * Checks the welcome view shown when the fixture does not open a project, which happens when the
 * third constructor argument is false. Each test makes its own fixture in try-with-resources and
 * drives the Vaadin components inside studio.ui calls. Settings are checked twice: once in the
 * session, and once through a new Config, which reads what the studio saved. Captions, labels and
 * notifications are matched by message key, because the studio shows the keys here.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Config;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.license.RegisterStudioWindow;
import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The welcome view once the licence agreement is accepted: its caption bar (job 2 registration,
 * refused; job 3 theme switch), the "Create new" button (job 8) and the tabs of
 * ProjectSelectionScreen (job 5 settings with the folder browser, also forced when no Java home is set; job 10 samples,
 * offline).
 */
class WelcomeViewTest {

    @TempDir
    Path dir;

    @Test
    void captionBarSwitchesThemeAndRefusesRegistration() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            // The caption bar's theme switch is the only checkbox styled onoffswitch, and turning
            // it off selects the light theme.
            studio.ui(() -> studio.find(CheckBox.class, c -> c.getStyleName().contains("onoffswitch")).setValue(false));
            assertEquals("studio-light", studio.ui(studio.app::getTheme));
            // A new Config reads the stored setting, so this proves the choice was written out and
            // is not only set on the UI.
            assertFalse(new Config().isDarkThemeActive(), "the choice is saved in the settings");

            studio.ui(() -> studio.button("WelcomeView.notReg").click());
            RegisterStudioWindow register = studio.ui(() -> studio.find(RegisterStudioWindow.class, w -> true));
            studio.ui(() -> {
                // Any key in the window's single text field will do, because the test only checks
                // that activation is refused.
                find(register, TextField.class, f -> true).setValue("1234-5678");
                click(register, "ok");
            });
            assertFalse(register.isRegistered(), "no activation is granted");
            // A refused key leaves the registration window open, and the error comes in a separate
            // dialog captioned RSP.actErr.
            assertTrue(studio.ui(() -> studio.app.getWindows().contains(register)), "the window stays open");
            assertNotNull(studio.ui(() -> studio.find(InformationDialog.class, d -> "RSP.actErr".equals(d.getCaption()))));
        }
    }

    @Test
    void createNewShowsTheNewProjectWindow() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            studio.ui(() -> studio.button("ProjectSelectionWindow.createNew").click());
            assertNotNull(studio.ui(() -> studio.find(NewProjectWindow.class, w -> true)));
        }
    }

    @Test
    void settingsTabSavesTheIdePort() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            studio.ui(() -> {
                studio.button("ProjectSelectionScreen.settings").click();
                // The settings tab puts a SettingsLayout on the screen, and the IDE port field is
                // found by its caption key.
                SettingsLayout settings = studio.find(SettingsLayout.class, s -> true);
                find(settings, TextField.class, f -> "ConfigEditorLayout.idePort".equals(f.getCaption())).setValue("48999");
                click(settings, "ConfigEditorLayout.applyAndProceed");
            });
            assertEquals(48999, new Config().getIdePort());
            // After apply-and-proceed the layout is removed, so the search finds nothing.
            assertNull(studio.ui(() -> studio.find(SettingsLayout.class, s -> true)), "back on the projects tab");
        }
    }

    /**
     * 65535 is the highest TCP port number, so this checks that the top of the range is accepted
     * and stored unchanged.
     */
    @Test
    void settingsTabSavesTheHighestIdePort() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            studio.ui(() -> {
                studio.button("ProjectSelectionScreen.settings").click();
                SettingsLayout settings = studio.find(SettingsLayout.class, s -> true);
                find(settings, TextField.class, f -> "ConfigEditorLayout.idePort".equals(f.getCaption())).setValue("65535");
                click(settings, "ConfigEditorLayout.applyAndProceed");
            });
            assertEquals(65535, new Config().getIdePort());
        }
    }

    @Test
    void javaHomeBrowseWindowFillsTheField() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            // All steps run in one ui call, and the field is returned so that its value can be
            // read after the browse window closes.
            PickerField javaHome = studio.ui(() -> {
                studio.button("ProjectSelectionScreen.settings").click();
                PickerField field = studio.find(PickerField.class, f -> "ConfigEditorLayout.javaHome".equals(f.getCaption()));
                // The picker's ellipsis button opens the folder browser.
                find(field, Button.class, b -> b.getIcon() == FontAwesome.ELLIPSIS_H).click();
                WorkspaceBrowseWindow browse = studio.find(WorkspaceBrowseWindow.class, w -> true);
                Tree tree = find(browse, Tree.class, t -> true);
                // Clearing the tree first makes the next setValue a real change, so the
                // value-change listeners fire even if the folder was already selected.
                tree.setValue(null);
                tree.setValue(dir.toFile()); // the workspace folder, listed from the start
                click(browse, "ok");
                return field;
            });
            assertEquals(dir.toString(), javaHome.getValue());
        }
    }

    @Test
    void withoutJavaHomeSettingsStayOpenUntilSaved() throws Exception {
        // An empty Java home makes the settings layout freeze until a Java home is saved.
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> c.setJavaHome(""), false)) {
            // Asking for the projects tab is refused with a freeze notification, and the settings
            // stay on screen.
            studio.ui(() -> studio.button("ProjectSelectionScreen.projects").click());
            assertTrue(studio.notifications().stream().anyMatch(n -> n.contains("SettingsLayout.freezeDescr")));
            SettingsLayout settings = studio.ui(() -> studio.find(SettingsLayout.class, s -> true));
            assertTrue(settings.isFreeze());

            studio.ui(() -> {
                // The running JVM's java.home is a real Java installation, so the studio will
                // accept it.
                find(settings, PickerField.class, f -> "ConfigEditorLayout.javaHome".equals(f.getCaption()))
                        .setValue(System.getProperty("java.home"));
                click(settings, "ConfigEditorLayout.applyAndProceed");
            });
            // Saving a valid Java home lifts the freeze, and the stored Config value is no longer
            // blank.
            assertFalse(settings.isFreeze());
            assertFalse(new Config().getJavaHome().isBlank());
        }
    }

    @Test
    void samplesTabSaysOfflineModeHasNoSamples() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir, c -> { }, false)) {
            // Offline, the samples tab shows the read-only-mode label instead of a list of
            // samples.
            studio.ui(() -> studio.button("ProjectSelectionWindow.samples").click());
            ProjectSelectionScreen screen = studio.ui(() -> studio.find(ProjectSelectionScreen.class, s -> true));
            assertNotNull(studio.ui(() -> find(screen, Label.class, l -> "SampleProjectLayout.readOnlyMode".equals(l.getValue()))));
        }
    }
}
