package com.telsaria.studio.ui.sd;

import com.telsaria.studio.common.model.IconInfo;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.IconEditor;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.TabularPropertiesEditor;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ActionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.TableColumnsEditor;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Window;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 38: in the Layout tab of an existing screen (Generic UI navigator, Edit), the selected table's
 * object properties open their editors: "columns" the table columns editor, where the column's
 * caption opens the localized message editor; "actions" the actions editor, where the action's icon
 * opens the icon editor. OK in each editor and in the designer writes the screen.
 */
class ComponentPropertyEditorsTest {

    static final String CUSTOMER = "modules/web/src/com/company/sales/web/customer/";

    @TempDir
    Path dir;
    StudioSessionFixture studio;

    @BeforeEach
    void openTableInLayoutTab() throws Exception {
        studio = new StudioSessionFixture(dir);
        studio.ui(() -> {
            GenericUiNavigatorContent navigator = studio.find(GenericUiNavigatorContent.class, c -> true);
            Tree tree = find(navigator, Tree.class, t -> true);
            tree.setValue(tree.getItemIds().stream()
                    .filter(i -> String.valueOf(i).startsWith("customer-browse.xml")).findFirst().get());
            click(navigator, "edit");
        });
        studio.ui(() -> {
            TabSheet tabs = find(studio.page().getPageLayout(), TabSheet.class, t -> true);
            ScreenLayoutDesigner layout = find(tabs, ScreenLayoutDesigner.class, l -> true);
            tabs.setSelectedTab(layout);
            ComponentHierarchy hierarchy = find(layout, ComponentHierarchy.class, h -> true);
            hierarchy.setValue(Set.of(hierarchy.getItemIds().stream().filter(c -> c instanceof Table).findFirst().get()));
        });
    }

    @AfterEach
    void close() throws Exception {
        studio.close();
    }

    @Test
    void tableColumnsEditorGivesTheColumnALocalizedCaption() {
        LocalizableTextField caption = studio.ui(() -> {
            StudioForm column = find(edit(GuiComponentProperties.TABLE_COLUMNS, TableColumnsEditor.class), StudioForm.class, f -> true);
            return (LocalizableTextField) column.getFieldGroup().getField("caption");
        });
        studio.ui(() -> {
            caption.setValue("msg://nameColumn");
            find(caption, Button.class, b -> b.getStyleName().contains("localizable-field-button")).click();
        });
        studio.ui(() -> {
            LocMessageEditor message = studio.find(LocMessageEditor.class, w -> true);
            find(message, TextArea.class, a -> true).setValue("Customer name");
            click(message, "ok");
            click(studio.find(TableColumnsEditor.class, w -> true), "ok");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        assertTrue(studio.read(CUSTOMER + "messages.properties").contains("nameColumn = Customer name"),
                studio.read(CUSTOMER + "messages.properties"));
        String xml = studio.read(CUSTOMER + "customer-browse.xml");
        assertTrue(xml.matches("(?s).*<column caption=\"msg://nameColumn\"\\s+id=\"name\"/>.*"), xml);
    }

    @Test
    void actionsEditorAddsAnActionWithAnIconFromTheIconEditor() {
        studio.ui(() -> {
            ActionsEditor actions = edit(GuiComponentProperties.TABLE_ACTIONS, ActionsEditor.class);
            click(actions, "add");
            StudioForm action = find(actions, StudioForm.class, f -> true);
            ((Field<String>) action.getFieldGroup().getField("id")).setValue("edit");
            find(action.getFieldGroup().getField("icon"), Button.class, b -> b.getIcon() == FontAwesome.ELLIPSIS_H).click();
        });
        studio.ui(() -> {
            IconEditor icons = studio.find(IconEditor.class, w -> true);
            com.vaadin.ui.Table table = find(icons, com.vaadin.ui.Table.class, t -> t.getItemIds().stream()
                    .anyMatch(i -> "icons/edit.png".equals(((IconInfo) i).getIconPath())));
            find(icons, TabSheet.class, t -> true).setSelectedTab(table.getParent());
            table.setValue(table.getItemIds().stream().filter(i -> "icons/edit.png".equals(((IconInfo) i).getIconPath())).findFirst().get());
            click(icons, "ok");
            click(studio.find(ActionsEditor.class, w -> true), "ok");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        String xml = studio.read(CUSTOMER + "customer-browse.xml");
        assertTrue(xml.matches("(?s).*<actions>\\s*<action icon=\"icons/edit.png\"\\s+id=\"edit\"/>\\s*</actions>.*"), xml);
    }

    /** Clicks Edit on the selected table's property in the properties tab; returns the editor it opens. */
    private <T extends Window> T edit(ComponentProperty property, Class<T> editor) {
        click(studio.find(TabularPropertiesEditor.class, e -> true).getField(property), "Edit");
        return studio.find(editor, w -> true);
    }
}
