/*
 * Works in the project properties page of a freshly opened project. The first test drives the
 * Tomcat port field's validator with an in-range port, an out-of-range port and a non-number, and
 * reads the refusal message. The second test adds two data stores through the add button and
 * editor, reopens the first store from its picker row, and switches it to the Custom type. It then
 * checks that the names and their order are unchanged.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.telsaria.studio.ui.pm.DataStoreEditor;
import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.TextField;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The project properties' Tomcat port (Project properties navigator, Edit): a port from 1 to 65533
 * is taken, others and non-numbers are refused with the invalid-port message. A data store edited
 * from its row and switched to another type keeps its name, and the other stores keep theirs.
 */
class PortValidatorTest {

    @TempDir
    Path dir;

    @Test
    void tomcatPortOutOfRangeIsRefused() throws Exception {
        // The single-argument constructor opens the session, and the navigator is searched right
        // away.
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
            studio.await(() -> {
                click(navigator, "edit");
                return studio.page() instanceof ProjectPropertiesPage;
            });
            TextField port = studio.ui(() -> find(studio.page().getPageLayout(), TextField.class,
                    f -> "AdvancedProjectPropertiesPanel.tomcatPort".equals(f.getCaption())));
            assertNotNull(port);
            // Worked values: 8080 is within 1 to 65533 and is valid, 65534 is one past the limit
            // and is refused, and "http" is not a number and is refused.
            studio.ui(() -> port.setValue("8080"));
            assertTrue(studio.ui(() -> port.isValid()));
            studio.ui(() -> port.setValue("65534"));
            assertFalse(studio.ui(() -> port.isValid()));
            studio.ui(() -> port.setValue("http"));
            assertFalse(studio.ui(() -> port.isValid()));
            // validate throws InvalidValueException for the last value. Its message is returned as
            // a key, like the captions used elsewhere in these tests.
            String message = studio.ui(() -> {
                try {
                    port.validate();
                    return null;
                } catch (com.vaadin.data.Validator.InvalidValueException e) {
                    return e.getMessage();
                }
            });
            assertEquals("AdvancedProjectPropertiesPanel.invalidPort", message);
        }
    }

    @Test
    void editedStoreKeepsItsNameAndRowAfterATypeChange() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            ProjectNavigatorContent navigator = studio.ui(() -> studio.find(ProjectNavigatorContent.class, c -> true));
            studio.await(() -> {
                click(navigator, "edit");
                return studio.page() instanceof ProjectPropertiesPage;
            });
            AdvancedProjectPropertiesPanel panel = studio.ui(() -> find(studio.page().getPageLayout(),
                    AdvancedProjectPropertiesPanel.class, p -> true));
            // Each pass adds one store: the add button is the one whose click listener is an
            // OpenPickerAction, the name goes into the editor's first text field, and Ctrl+Enter
            // saves.
            for (String name : new String[]{"orders", "stock"}) {
                studio.ui(() -> {
                    find(panel, Button.class, b -> b.getListeners(Button.ClickEvent.class).stream()
                            .anyMatch(l -> l instanceof OpenPickerAction)).click();
                    DataStoreEditor editor = studio.find(DataStoreEditor.class, e -> true);
                    find(editor, TextField.class, f -> true).setValue(name);
                    click(editor, "Ctrl+Enter");
                });
            }
            studio.ui(() -> {
                // A store's picker value starts with its name and a colon, so "orders:" picks the
                // first store's row.
                find(panel, PickerField.class, f -> f.getValue().startsWith("orders:")).getActionButton("edit").click();
                DataStoreEditor editor = studio.find(DataStoreEditor.class, e -> true);
                // Only the type changes to Custom, and the name stays orders.
                find(editor, ComboBox.class, c -> true).setValue("Custom");
                click(editor, "Ctrl+Enter");
                assertNull(studio.find(DataStoreEditor.class, e -> true), "the store's own name is taken");
            });
            // The list is compared in order, so the edited store keeps its first place.
            assertEquals(List.of("orders", "stock"), studio.ui(() -> panel.getDataStores().stream()
                    .map(DataStore::getName).collect(Collectors.toList())));
        }
    }
}
