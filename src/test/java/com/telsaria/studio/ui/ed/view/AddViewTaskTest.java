/*
 * Opens the new view page from the Data model navigator's New menu on a platform project, picks
 * sec$User in the entity combo box, renames the default new-view to user-view, and submits. The
 * check then queries the Project bean's views directly, without reopening the project or reading
 * any file, so it shows that the model was updated in memory.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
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
 * The view designer's new view (Data model navigator, New > view, on the platform's sec$User): OK
 * adds the view to its entity in the studio's model, under the project's app lock.
 */
class AddViewTaskTest {

    @TempDir
    Path dir;

    @Test
    void okAddsTheNewViewToItsEntity() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            // The Project bean is taken once, before the page opens, and queried again after the
            // page closes.
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            studio.ui(() -> {
                click(studio.find(DataModelNavigatorContent.class, c -> true), "new");
                studio.button("DataModelNavigatorContent.view").click();
                Component layout = studio.page().getPageLayout();
                // The entity combo box is the one whose items include sec$User; items are compared
                // as strings.
                ComboBox entities = find(layout, ComboBox.class, c -> c.getItemIds().stream()
                        .anyMatch(i -> String.valueOf(i).contains("sec$User")));
                entities.setValue(entities.getItemIds().stream().filter(i -> String.valueOf(i).contains("sec$User")).findFirst().get());
                // The name field is found by its default value new-view, so this lookup has to
                // come before the rename.
                find(layout, TextField.class, f -> "new-view".equals(f.getValue())).setValue("user-view");
                click(layout, "Ctrl+Enter");
            });
            assertNull(studio.page(), "OK closes the page");
            // getViews is called with true; the match needs both the name and the entity, so a
            // view with the same name on another entity does not count.
            assertTrue(studio.ui(() -> project.getViews(true).stream().anyMatch(v -> "user-view".equals(v.getName())
                    && v.getEntity().getName().equals("sec$User"))), "the entity holds the new view at once");
        }
    }
}
