/*
 * Opens the new view page on sec$User, puts login into the search field of the view properties
 * panel, fires the field's Enter shortcut by hand, and reads which property the tree selected. The
 * shortcut is fetched by reflection from Vaadin's action manager, because the test has no browser
 * to send the key. All steps run in one studio.ui call, which returns the selected property's
 * name, or null when nothing is selected.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.vaadin.event.ActionManager;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.TextField;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static com.telsaria.studio.ui.app.StudioSessionFixture.type;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The view designer's attribute search (New > view on the platform's sec$User): Enter in the
 * search field selects the attribute found in the view's property tree.
 */
class SearchShortcutListenerTest {

    @TempDir
    Path dir;

    @Test
    void enterInTheSearchFieldSelectsTheFoundAttribute() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            String selected = studio.ui(() -> {
                click(studio.find(DataModelNavigatorContent.class, c -> true), "new");
                studio.button("DataModelNavigatorContent.view").click();
                // Later lookups are scoped to this panel, so fields elsewhere on the page are not
                // matched.
                ViewPropertiesPanel panel = find(studio.page().getPageLayout(), ViewPropertiesPanel.class, p -> true);
                ComboBox entities = find(panel, ComboBox.class, c -> c.getItemIds().stream()
                        .anyMatch(i -> String.valueOf(i).contains("sec$User")));
                entities.setValue(entities.getItemIds().stream().filter(i -> String.valueOf(i).contains("sec$User")).findFirst().get());
                // The search field is the text field that carries the search icon.
                TextField search = find(panel, TextField.class, f -> f.getIcon() == FontAwesome.SEARCH);
                // The value is both set and passed through the fixture's type helper, so login is
                // in the field by either route before Enter.
                search.setValue("login");
                type(search, "login");
                // Enter: the field's shortcut named "Select"
                Method manager = AbstractComponent.class.getDeclaredMethod("getActionManager");
                manager.setAccessible(true);
                Field actions = ActionManager.class.getDeclaredField("ownActions");
                actions.setAccessible(true);
                // The listener whose caption is Select is picked; orElseThrow fails the test if
                // the field has no such shortcut.
                ShortcutListener enter = ((Collection<?>) actions.get(manager.invoke(search))).stream()
                        .filter(a -> a instanceof ShortcutListener && "Select".equals(((ShortcutListener) a).getCaption()))
                        .map(a -> (ShortcutListener) a).findFirst().orElseThrow();
                // The search field is passed as both sender and target of the action.
                enter.handleAction(search, search);
                // The tree's value is a PropertyNode, and its property name is what the test
                // asserts on.
                return panel.tree.getValue() == null ? null : ((ViewPropertiesPanel.PropertyNode) panel.tree.getValue()).getProperty().getName();
            });
            assertEquals("login", selected);
        }
    }
}
