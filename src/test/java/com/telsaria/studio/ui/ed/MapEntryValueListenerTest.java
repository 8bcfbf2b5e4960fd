/*
 * Modifies a view designer page, closes it, ticks the close dialog's "do not show" box and answers
 * "dont_save". It then checks that the project's askBeforeClosing setting went from unset to
 * "false". The project is read as a bean from the session's app, and the setting is read inside
 * studio.ui both times.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextField;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The close dialog of a modified design page (the view designer from the Data model navigator's "New"
 * popup): its "do not show" check box, ticked before "don't save", makes the project stop asking.
 */
class MapEntryValueListenerTest {

    /**
     * A fresh temporary directory for the project.
     */
    @TempDir
    Path dir;

    @Test
    void tickedDoNotShowStopsAskingBeforeClosing() throws Exception {
        // try-with-resources closes the session, since this class has no tearDown.
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            studio.ui(() -> {
                click(studio.find(DataModelNavigatorContent.class, c -> true), "new");
                studio.button("DataModelNavigatorContent.view").click();
                Component pageLayout = studio.page().getPageLayout();
                ComboBox entities = find(pageLayout, ComboBox.class, c -> c.getItemIds().stream()
                        .anyMatch(i -> String.valueOf(i).contains("sec$User")));
                entities.setValue(entities.getItemIds().stream().filter(i -> String.valueOf(i).contains("sec$User")).findFirst().get());
                // Renaming the view from new-view marks the page modified, so Close asks.
                find(pageLayout, TextField.class, f -> "new-view".equals(f.getValue())).setValue("user-view");
                click(pageLayout, "Close");
            });
            OptionsDialog dialog = studio.ui(() -> studio.find(OptionsDialog.class, d -> true));
            assertNotNull(dialog, "the modified page asks before closing");
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            // Before the check box is used the setting does not exist at all, so the value is
            // null.
            assertNull(studio.ui(() -> project.getSettingsValue("askBeforeClosing")));

            studio.ui(() -> {
                // The check box is found by its caption key and has to be ticked before dont_save,
                // because that button closes the dialog.
                find(dialog, CheckBox.class, c -> "externalChanges.doNotShow".equals(c.getCaption())).setValue(true);
                click(dialog, "dont_save");
            });
            // The setting is stored as the string "false".
            assertEquals("false", studio.ui(() -> project.getSettingsValue("askBeforeClosing")));
        }
    }
}
