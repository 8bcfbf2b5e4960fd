/*
 * Opens project properties in a studio session and puts one app component straight into the
 * components layout with setValue. It then removes the component through its row's remove action.
 * The test checks both the view and the value: no PickerField row is left, and the layout's value
 * is empty.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.common.model.base.ComponentBaseProject;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The project properties' app components: the "remove" action of an app component's row takes the
 * row and the component away.
 */
class BaseProjectRemoveActionTest {

    @TempDir
    Path dir;

    @Test
    void removeTakesTheComponentAway() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
            studio.await(() -> {
                click(navigator, "edit");
                return studio.page() instanceof ProjectPropertiesPage;
            });
            studio.ui(() -> {
                ComponentBaseProjectsLayout components = find(studio.page().getPageLayout(), ComponentBaseProjectsLayout.class, l -> true);
                // Only the presentation GAV is set. That string is also what the row's picker
                // field shows, so it is used below to find the row.
                ComponentBaseProject component = new ComponentBaseProject();
                component.setPresentationGav("com.company.reports:reports-global:1.0");
                components.setValue(List.of(component));
                PickerField row = find(components, PickerField.class, f -> "com.company.reports:reports-global:1.0".equals(f.getValue()));
                assertNotNull(row, "the component's row is shown");

                // The click and both checks that follow run inside the same ui call.
                row.getActionButton("remove").click();
                // find with an always-true predicate returns null only when no PickerField remains
                // at all.
                assertNull(find(components, PickerField.class, f -> true), "the row is gone");
                assertTrue(components.getValue().isEmpty(), "the component is gone: " + components.getValue());
            });
        }
    }
}
