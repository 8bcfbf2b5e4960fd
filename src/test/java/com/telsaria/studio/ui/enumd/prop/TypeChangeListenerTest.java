/*
 * Waits for the navigator's New button to become enabled, opens the enum page, renames NewEnum to
 * Level, switches the type option group to String, and adds one row to the values table with its
 * Ctrl+\\ button. The row's bean is edited directly, the page is submitted, and the Java source
 * generated under the global module is read back.
 */
package com.telsaria.studio.ui.enumd.prop;

import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.vaadin.ui.Button;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.TextField;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vaadin.hene.popupbutton.PopupButton;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The enum designer: choosing the String type lets the values table take text ids, so a new String
 * enum with the id "G" is written.
 */
class TypeChangeListenerTest {

    @TempDir
    Path dir;

    @Test
    void stringTypeAcceptsTextIds() throws Exception {
        try (StudioSessionFixture studio = new StudioSessionFixture(dir)) {
            DataModelNavigatorContent navigator = studio.ui(() -> studio.find(DataModelNavigatorContent.class, c -> true));
            PopupButton newButton = studio.ui(() -> find(navigator, PopupButton.class, b -> "new".equals(b.getCaption())));
            // Polled rather than checked once, because the button may only become enabled after
            // the session finishes loading.
            studio.await(newButton::isEnabled);
            studio.ui(() -> {
                click(navigator, "new");
                studio.button("DataModelNavigatorContent.newEnum").click();
            });
            EnumPropertiesPanel panel = studio.ui(() -> find(studio.page().getPageLayout(), EnumPropertiesPanel.class, p -> true));
            studio.ui(() -> {
                find(panel, TextField.class, f -> "NewEnum".equals(f.getValue())).setValue("Level");
                // The type selector is the option group that has Enum.Type.String among its ids.
                find(panel, OptionGroup.class, g -> g.containsId(Enum.Type.String)).setValue(Enum.Type.String);
                // The add-row button is recognised by its Ctrl+\\ tooltip inside the values table.
                find(panel.valuesTable, Button.class, b -> "Ctrl+\\".equals(b.getDescription())).click();
                // Takes the first row of the container, which here is the only one.
                Object row = panel.valuesTable.container.getItemIds().get(0);
                // The bean behind the row is edited directly, so the table's cell editors are not
                // involved.
                Enum.Value value = panel.valuesTable.container.getItem(row).getBean();
                value.setName("GOLD");
                value.setValue("G");
                click(studio.page().getPageLayout(), "Ctrl+Enter");
            });
            // Level is written to the entity package of the global module; the checks look for the
            // String type argument and the constant GOLD with the id G.
            String text = studio.read("modules/global/src/com/company/sales/entity/Level.java");
            assertTrue(text.contains("EnumClass<String>"), text);
            assertTrue(text.contains("GOLD(\"G\")"), text);
        }
    }
}
