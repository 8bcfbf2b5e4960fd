/*
 * Drives the screen designer's object-property editors through a live studio session and checks
 * what reaches the project files. Every test starts from the state built in openScreenInLayoutTab:
 * customer-browse.xml with a field group spliced in before its table, an imported project, the
 * screen opened from the navigator tree, and its Layout tab selected. The edit helper selects a
 * component in the hierarchy and opens the editor for one of its properties. Most tests then set
 * form fields, press ok in each nested window from the innermost outwards, and press Ctrl+Enter on
 * the page so the designer writes the screen, which is then read back and matched.
 */
package com.telsaria.studio.ui.sd;

import com.telsaria.studio.common.model.IconInfo;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.common.InlineEditor;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.IconEditor;
import com.telsaria.studio.ui.sd.layout.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.TabularPropertiesEditor;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.ActionsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FieldGroupFieldsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.FilterPropertiesConditionEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.TableColumnsEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.FilterPropertiesCondition;
import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.TreeTable;
import com.vaadin.ui.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 38: in the Layout tab of an existing screen (Generic UI navigator, Edit), a component selected
 * in the hierarchy shows its object properties, whose Edit opens their editors: the table's "columns"
 * the table columns editor, where the column's caption opens the localized message editor; its
 * "actions" the actions editor, where the action's icon opens the icon editor; the field group's
 * "fields" the field group editor. OK in each editor and in the designer writes the screen.
 */
class ComponentPropertyEditorsTest {

    /**
     * Project-relative folder of the customer screen and its messages.properties; file names are
     * appended directly, so it must keep its trailing slash.
     */
    static final String CUSTOMER = "modules/web/src/com/company/sales/web/customer/";

    /**
     * JUnit gives each test a fresh temporary directory, and the fixture builds its project there,
     * so no test sees another test's edits.
     */
    @TempDir
    Path dir;
    /**
     * Created in openScreenInLayoutTab and closed in close; every UI access and file read or write
     * below goes through it.
     */
    StudioSessionFixture studio;

    @BeforeEach
    void openScreenInLayoutTab() throws Exception {
        studio = new StudioSessionFixture(dir, config -> { }, false);
        // String.replace acts on every occurrence of "<table ", so one field group bound to
        // property "name" lands before each table tag. This must happen before importProject so
        // the imported screen already contains the group that the FieldGroup tests select.
        studio.write(CUSTOMER + "customer-browse.xml", studio.read(CUSTOMER + "customer-browse.xml").replace("<table ",
                "<fieldGroup id=\"customerFields\" datasource=\"customersDs\">\n<field property=\"name\"/>\n</fieldGroup>\n<table "));
        studio.importProject();
        // Components are looked up inside studio.ui, as every component access in this class is,
        // and the results are kept for later blocks.
        GenericUiNavigatorContent navigator = studio.ui(() -> studio.find(GenericUiNavigatorContent.class, c -> true));
        Tree tree = studio.ui(() -> find(navigator, Tree.class, t -> true));
        // Polls until the tree lists the screen; selecting any earlier would make
        // findFirst().get() throw NoSuchElementException.
        studio.await(() -> tree.getItemIds().stream().anyMatch(i -> String.valueOf(i).startsWith("customer-browse.xml")));
        studio.ui(() -> {
            // The tree item must be selected before "edit" is clicked, because Edit acts on the
            // current selection.
            tree.setValue(tree.getItemIds().stream()
                    .filter(i -> String.valueOf(i).startsWith("customer-browse.xml")).findFirst().get());
            click(navigator, "edit");
        });
        // The designer page only exists once the edit click has been handled, so its tab sheet is
        // looked up in a second block. Selecting the ScreenLayoutDesigner tab brings up the
        // hierarchy and properties editor that edit() searches for.
        studio.ui(() -> {
            TabSheet tabs = find(studio.page().getPageLayout(), TabSheet.class, t -> true);
            tabs.setSelectedTab(find(tabs, ScreenLayoutDesigner.class, l -> true));
        });
    }

    @AfterEach
    void close() throws Exception {
        // Closing the session after each test keeps one test's session and windows from carrying
        // over into the next.
        studio.close();
    }

    @Test
    void tableColumnsEditorGivesTheColumnALocalizedCaption() {
        studio.ui(() -> {
            TableColumnsEditor columns = edit(Table.class, GuiComponentProperties.TABLE_COLUMNS, TableColumnsEditor.class);
            // The column form's field group binds the "caption" property; the cast fails with
            // ClassCastException if a different field type is bound.
            LocalizableTextField caption = (LocalizableTextField) find(columns, StudioForm.class, f -> true).getFieldGroup().getField("caption");
            caption.setValue("msg://nameColumn");
            // The caption field holds a button told apart by its "localizable-field-button" style;
            // clicking it opens the LocMessageEditor window that studio.find locates next.
            find(caption, Button.class, b -> b.getStyleName().contains("localizable-field-button")).click();
            LocMessageEditor message = studio.find(LocMessageEditor.class, w -> true);
            find(message, TextArea.class, a -> true).setValue("Customer name");
            // Windows close innermost first: the message editor, then the columns editor, and only
            // then Ctrl+Enter saves the screen.
            click(message, "ok");
            click(columns, "ok");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        assertTrue(studio.read(CUSTOMER + "messages.properties").contains("nameColumn = Customer name"));
        String xml = studio.read(CUSTOMER + "customer-browse.xml");
        // (?s) lets .* run across line breaks, and \s+ accepts any whitespace between attributes;
        // the pattern requires caption to come before id in the written column.
        assertTrue(xml.matches("(?s).*<column caption=\"msg://nameColumn\"\\s+id=\"name\"/>.*"), xml);
    }

    @Test
    void messageEditorAddsANewKeyForTheColumnCaption() {
        studio.ui(() -> {
            TableColumnsEditor columns = edit(Table.class, GuiComponentProperties.TABLE_COLUMNS, TableColumnsEditor.class);
            LocalizableTextField caption = (LocalizableTextField) find(columns, StudioForm.class, f -> true).getFieldGroup().getField("caption");
            caption.setValue("msg://nameColumn");
            find(caption, Button.class, b -> b.getStyleName().contains("localizable-field-button")).click();
            LocMessageEditor message = studio.find(LocMessageEditor.class, w -> true);
            // Capitalised "Add" and "OK" drive the key editor inside the message window, while the
            // lower-case "ok" further down closes the window itself.
            click(message, "Add");
            // The inline editor's text field takes the new key name, surnameColumn, replacing the
            // nameColumn typed into the caption.
            find(find(message, InlineEditor.class, e -> true), TextField.class, t -> true).setValue("surnameColumn");
            click(message, "OK");
            // Once the key is confirmed, the text area holds the value of that new key.
            find(message, TextArea.class, a -> true).setValue("Customer surname");
            click(message, "ok");
            click(columns, "ok");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        // The value is expected under the key added in the editor, surnameColumn, not under
        // nameColumn from the caption.
        assertTrue(studio.read(CUSTOMER + "messages.properties").contains("surnameColumn = Customer surname"));
    }

    @Test
    void messageEditorDeletesTheSelectedKeyFromTheMessagesFile() {
        studio.ui(() -> {
            TableColumnsEditor columns = edit(Table.class, GuiComponentProperties.TABLE_COLUMNS, TableColumnsEditor.class);
            LocalizableTextField caption = (LocalizableTextField) find(columns, StudioForm.class, f -> true).getFieldGroup().getField("caption");
            caption.setValue("msg://browseCaption");
            find(caption, Button.class, b -> b.getStyleName().contains("localizable-field-button")).click();
            LocMessageEditor message = studio.find(LocMessageEditor.class, w -> true);
            // The combo box items are LocMessage objects, so the key to delete is picked by
            // comparing getKey() with browseCaption.
            ComboBox keys = find(message, ComboBox.class, c -> true);
            keys.setValue(keys.getItemIds().stream().filter(m -> ((LocMessage) m).getKey().equals("browseCaption")).findFirst().get());
            // No ok or Ctrl+Enter follows; the assertion expects Delete alone to change the file
            // on disk.
            click(message, "Delete");
        });
        // Its only key removed, the loader deletes the file.
        assertFalse(Files.exists(studio.projectDir.resolve(CUSTOMER + "messages.properties")));
    }

    /** A column attribute typed in the "other" text of the table columns editor is written whole, commas included. */
    @Test
    void tableColumnsEditorWritesAnOtherAttributeWithACommaWhole() {
        studio.ui(() -> {
            // The "other" text area holds free-form attributes written as name=value.
            TableColumnsEditor columns = edit(Table.class, GuiComponentProperties.TABLE_COLUMNS, TableColumnsEditor.class);
            ((TextArea) find(columns, StudioForm.class, f -> true).getFieldGroup().getField("other"))
                    .setValue("dateFormat=dd.MM.yyyy, HH:mm");
            // The columns editor is closed before the save; the save is what writes the screen
            // XML.
            click(columns, "ok");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        String xml = studio.read(CUSTOMER + "customer-browse.xml");
        // The whole value, comma and time included, must appear inside one pair of quotes as the
        // dateFormat attribute.
        assertTrue(xml.contains("dateFormat=\"dd.MM.yyyy, HH:mm\""), xml);
    }

    @Test
    void tableColumnsEditorAppendsANewColumnWhenNoneIsSelected() {
        studio.ui(() -> {
            TableColumnsEditor columns = edit(Table.class, GuiComponentProperties.TABLE_COLUMNS, TableColumnsEditor.class);
            // The columns editor may hold more than one table; the multi-select one lists the
            // columns.
            com.vaadin.ui.Table rows = find(columns, com.vaadin.ui.Table.class, com.vaadin.ui.Table::isMultiSelect);
            // An empty set clears the selection, so add has no selected row to place the new
            // column next to.
            rows.setValue(Set.of());
            click(columns, "add");
            // String.valueOf would turn a null id into "null", so the expected list requires the
            // existing "name" column followed by a new column whose id is an empty string.
            assertEquals(List.of("name", ""), rows.getItemIds().stream()
                    .map(i -> String.valueOf(rows.getItem(i).getItemProperty("id").getValue())).collect(Collectors.toList()));
        });
    }

    @Test
    void actionsEditorAddsAnActionWithAnIconFromTheIconEditor() {
        studio.ui(() -> {
            ActionsEditor actions = edit(Table.class, GuiComponentProperties.TABLE_ACTIONS, ActionsEditor.class);
            // Add creates a new action, and its form is looked up afterwards.
            click(actions, "add");
            StudioForm action = find(actions, StudioForm.class, f -> true);
            ((Field<String>) action.getFieldGroup().getField("id")).setValue("edit");
            // Among the icon field's buttons, the one showing the ellipsis icon opens the
            // IconEditor window.
            find(action.getFieldGroup().getField("icon"), Button.class, b -> b.getIcon() == FontAwesome.ELLIPSIS_H).click();
        });
        // The IconEditor is looked up in a second studio.ui call, after the block that clicked the
        // button has returned.
        studio.ui(() -> {
            IconEditor icons = studio.find(IconEditor.class, w -> true);
            // The icon editor holds several tables of IconInfo items; the one listing
            // icons/edit.png is chosen.
            com.vaadin.ui.Table table = find(icons, com.vaadin.ui.Table.class, t -> t.getItemIds().stream()
                    .anyMatch(i -> "icons/edit.png".equals(((IconInfo) i).getIconPath())));
            // The table's parent is a tab of the editor's tab sheet, and it is selected before the
            // table is used.
            find(icons, TabSheet.class, t -> true).setSelectedTab(table.getParent());
            table.setValue(table.getItemIds().stream().filter(i -> "icons/edit.png".equals(((IconInfo) i).getIconPath())).findFirst().get());
            click(icons, "ok");
            // The ActionsEditor local from the first block is out of scope here, so the window is
            // found again by type.
            click(studio.find(ActionsEditor.class, w -> true), "ok");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        String xml = studio.read(CUSTOMER + "customer-browse.xml");
        // The pattern requires the actions element to hold exactly this one action, with icon
        // written before id.
        assertTrue(xml.matches("(?s).*<actions>\\s*<action icon=\"icons/edit.png\"\\s+id=\"edit\"/>\\s*</actions>.*"), xml);
    }

    @Test
    void fieldGroupEditorMakesTheFieldRequired() {
        studio.ui(() -> {
            FieldGroupFieldsEditor fields = edit(FieldGroup.class, GuiComponentProperties.FIELD_GROUP_FIELDS, FieldGroupFieldsEditor.class);
            // The field group editor lists its columns and fields as rows of a tree table.
            TreeTable rows = find(fields, TreeTable.class, t -> true);
            // The row whose "property" value is "name" is the field spliced into the screen in
            // openScreenInLayoutTab.
            rows.setValue(Set.of(rows.getItemIds().stream()
                    .filter(i -> "name".equals(rows.getItem(i).getItemProperty("property").getValue())).findFirst().get()));
            ((CheckBox) find(fields, StudioForm.class, f -> true).getFieldGroup().getField("required")).setValue(true);
            click(fields, "ok");
            click(studio.page().getPageLayout(), "Ctrl+Enter");
        });
        String xml = studio.read(CUSTOMER + "customer-browse.xml");
        assertTrue(xml.matches("(?s).*<field property=\"name\"\\s+required=\"true\"/>.*"), xml);
    }

    /** A tab index set, then changed in a second edit, is written with its new value. */
    @Test
    void fieldGroupEditorWritesAChangedTabIndex() {
        // The editor is opened, changed and closed twice, first with 1 and then with 2, and
        // nothing is saved in between.
        for (String tabIndex : List.of("1", "2")) {
            studio.ui(() -> {
                FieldGroupFieldsEditor fields = edit(FieldGroup.class, GuiComponentProperties.FIELD_GROUP_FIELDS, FieldGroupFieldsEditor.class);
                TreeTable rows = find(fields, TreeTable.class, t -> true);
                rows.setValue(Set.of(rows.getItemIds().stream()
                        .filter(i -> "name".equals(rows.getItem(i).getItemProperty("property").getValue())).findFirst().get()));
                ((TextField) find(fields, StudioForm.class, f -> true).getFieldGroup().getField("tabIndex")).setValue(tabIndex);
                click(fields, "ok");
            });
        }
        // One save after both edits; the file must carry the second value.
        studio.ui(() -> click(studio.page().getPageLayout(), "Ctrl+Enter"));
        String xml = studio.read(CUSTOMER + "customer-browse.xml");
        assertTrue(xml.contains("tabIndex=\"2\""), xml);
    }

    @Test
    void fieldGroupEditorRemovesTheOnlyFieldOfAColumnAfterAnEmptyColumn() {
        studio.ui(() -> {
            FieldGroupFieldsEditor fields = edit(FieldGroup.class, GuiComponentProperties.FIELD_GROUP_FIELDS, FieldGroupFieldsEditor.class);
            TreeTable rows = find(fields, TreeTable.class, t -> true);
            // The first added column receives the existing field.
            click(fields, "FieldGroupFieldsEditor.addColumn"); // the first column takes the field "name"
            click(fields, "FieldGroupFieldsEditor.addColumn");
            click(fields, "FieldGroupFieldsEditor.addField"); // into the second column
            rows.setValue(Set.of(rows.getItemIds().stream()
                    .filter(i -> "name".equals(rows.getItem(i).getItemProperty("property").getValue())).findFirst().get()));
            click(fields, "remove"); // the first column is now empty
            // Rows whose "_ITEM_" value is a FieldGroupField are fields; column rows hold other
            // objects. After the removal above, the only field row left is the one added to the
            // second column.
            rows.setValue(Set.of(rows.getItemIds().stream()
                    .filter(i -> rows.getItem(i).getItemProperty("_ITEM_").getValue() instanceof FieldGroupField).findFirst().get()));
            click(fields, "remove");
            // The test passes only if removing that field works even though the column before it
            // is already empty.
            assertTrue(rows.getItemIds().stream()
                    .noneMatch(i -> rows.getItem(i).getItemProperty("_ITEM_").getValue() instanceof FieldGroupField));
        });
    }

    /** A field dragged over empty table space (no row under the pointer, middle) is refused, not an error. */
    @Test
    void fieldGroupEditorRefusesADropOnEmptyTableSpace() {
        studio.ui(() -> {
            FieldGroupFieldsEditor fields = edit(FieldGroup.class, GuiComponentProperties.FIELD_GROUP_FIELDS, FieldGroupFieldsEditor.class);
            TreeTable rows = find(fields, TreeTable.class, t -> true);
            // The dragged item is the "name" field row.
            Object name = rows.getItemIds().stream()
                    .filter(i -> "name".equals(rows.getItem(i).getItemProperty("property").getValue())).findFirst().get();
            rows.setValue(Set.of(name));
            // An anonymous transferable that reports the name row as its item and no property id,
            // with an empty data map.
            DataBoundTransferable drag = new DataBoundTransferable(rows, new HashMap<>()) {
                @Override
                public Object getItemId() {
                    return name;
                }

                @Override
                public Object getPropertyId() {
                    return null;
                }
            };
            // translateDropTargetDetails builds the target details from a raw map holding only
            // "detail" MIDDLE and no item id, standing for the space below the rows.
            DragAndDropEvent event = new DragAndDropEvent(drag,
                    rows.translateDropTargetDetails(Map.<String, Object>of("detail", "MIDDLE")));
            // The accept criterion is called directly, so an exception here fails the test, while
            // a false result passes it.
            assertFalse(rows.getDropHandler().getAcceptCriterion().accept(event));
        });
    }

    /** An exclude property whose long name ends in a stray space is refused at once, not after a long regex search. */
    @Test
    void filterPropertiesEditorRefusesAStraySpaceQuickly() throws Exception {
        studio.ui(() -> {
            // The editor is built directly, with null for every argument except the app, instead
            // of being reached through the designer.
            FilterPropertiesConditionEditor editor = new FilterPropertiesConditionEditor(null, studio.app, null);
            editor.editProperties(new FilterPropertiesCondition());
            // The text is 30 letters and digits followed by one space, which makes 31 characters.
            find(editor, CodeEditor.class, e -> true).setValue("abcdefghijklmnopqrstuvwxyz1234 ");
            // assertTimeout runs the click in the calling thread and fails if it took more than
            // five seconds to finish.
            assertTimeout(Duration.ofSeconds(5), () -> click(editor, "Ctrl+Enter"));
        });
        // The refusal is expected as a session notification that mentions "comma separated".
        assertTrue(studio.ui(() -> studio.notifications()).stream().anyMatch(n -> n.contains("comma separated")));
    }

    /** Selects the screen's component of the type in the hierarchy, clicks Edit on its property, returns the editor. */
    private <T extends Window> T edit(Class<? extends Component> component, ComponentProperty property, Class<T> editor) {
        // The hierarchy lists every component of the open screen as an item.
        ComponentHierarchy hierarchy = studio.find(ComponentHierarchy.class, h -> true);
        // The first item of the given class is selected; the screen here has one table and one
        // spliced field group. If none exists, get() throws NoSuchElementException.
        hierarchy.setValue(Set.of(hierarchy.getItemIds().stream().filter(component::isInstance).findFirst().get()));
        // The properties editor now shows the selected component, and its field for the property
        // holds the Edit button.
        click(studio.find(TabularPropertiesEditor.class, e -> true).getField(property), "Edit");
        // The editor window opened by Edit is found by its class and returned typed as that class.
        return studio.find(editor, w -> true);
    }
}
