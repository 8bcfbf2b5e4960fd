/*
 * Table editor for a list of related-entity entries, each row holding name, caption, filterCaption
 * and screen. editProperty records the target field, opens the window and calls editProperties,
 * which rebuilds the generated columns and a fresh container, then loads one row per child. Each
 * row keeps its RelatedEntitiesProperty in the hidden "_ITEM_" property, so writeItem copies the
 * edited cells back into that same object. commit requires every row to have a name, builds a new
 * RelatedEntitiesProperties from the rows, sets it on the target field and closes the window.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.sd.ScreenDesignHelper;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.CaptionColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.SelectColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.StringColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.RelatedEntitiesProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.RelatedEntitiesProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.ui.Field;

import java.util.LinkedHashSet;
import java.util.Set;

public class RelatedEntitiesPropertiesEditor extends AbstractPropertyValueEditor {
    private LocMessageEditor messageEditor;
    private Project project;
  private Field field;

    public RelatedEntitiesPropertiesEditor(App app, LocMessageEditor messageEditor, Project project) {
        super(app, "Property");
        this.messageEditor = messageEditor;
        this.project = project;
    }

  public void editProperties(RelatedEntitiesProperties properties) {

    // Removes existing generated columns first, since a Vaadin Table rejects adding a generated
    // column with the same id twice when the editor is reused.
    table.removeGeneratedColumn("name");
    table.removeGeneratedColumn("caption");
    table.removeGeneratedColumn("filterCaption");
    table.removeGeneratedColumn("screen");

    table.addGeneratedColumn("name", new StringColumnGenerator());
    // Both caption generators read the editor's screen field when asked, not when they are
    // created.
    table.addGeneratedColumn("caption", new CaptionColumnGenerator(messageEditor, app) {
      @Override
      public Screen getScreen() {
        return RelatedEntitiesPropertiesEditor.this.screen;
      }
    });
    table.addGeneratedColumn("filterCaption", new CaptionColumnGenerator(messageEditor, app){
      @Override
      public Screen getScreen() {
        return RelatedEntitiesPropertiesEditor.this.screen;
      }
    });

    // LinkedHashSet keeps the order returned by getAllScreens and drops duplicate ids.
    Set<String> screenSet = new LinkedHashSet<>();
    Set<Screen> screens = ScreenDesignHelper.getAllScreens(project);
    for (Screen screen : screens) {
      screenSet.add(screen.getId());
    }

    table.addGeneratedColumn("screen", new SelectColumnGenerator(screenSet,true));
    table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

    // A new container on every call discards rows from any earlier edit.
    container = new IndexedContainerEx();
    table.setContainerDataSource(container);
    container.addContainerProperty("_ITEM_", RelatedEntitiesProperty.class, null);
    container.addContainerProperty("name", String.class, "");
    container.addContainerProperty("caption", String.class, "");
    container.addContainerProperty("filterCaption", String.class, "");
    container.addContainerProperty("screen", String.class, "");

    // "_ITEM_" is left out of the visible columns, so it holds the backing object without being
    // shown.
    table.setVisibleColumns(new Object[] {"_ACTIONS_", "name", "caption", "filterCaption", "screen"});
    table.setColumnHeaders(new String[] {"", "name", "caption", "filterCaption", "screen"});
    table.setColumnWidth("_ACTIONS_", 70);
    table.setColumnWidth("name", 150);
    table.setColumnWidth("caption", 170);
    table.setColumnWidth("filterCaption", 170);
    table.setColumnWidth("screen", 170);

    setValue(properties);
    editorInitialized = true;
  }

    /**
     * Clears all rows; a null argument leaves the table empty. Otherwise rows get ids 0, 1, 2 and
     * so on, in child order.
     */
    private void setValue(RelatedEntitiesProperties properties) {
        container.removeAllItems();
        if (properties != null) {
            int id = 0;
            for (ValueModel columnValueModel : properties.getChildren()) {
                id = readProperty(id, (RelatedEntitiesProperty) columnValueModel);
            }
        }
    }

    /**
     * Copies the four values into a new row, turning missing values into "", and returns the next
     * free id, so a call with id 0 returns 1.
     */
    private int readProperty(int id, RelatedEntitiesProperty column) {
        Item item = container.addItem(id);
        item.getItemProperty("_ITEM_").setValue(column);
        item.getItemProperty("name").setValue(Strings.nullToEmpty((String) column.getPropertyValue("name")));
        addPropertyListener("name", id);
        item.getItemProperty("caption").setValue(Strings.nullToEmpty((String) column.getPropertyValue("caption")));
        addPropertyListener("caption", id);
        item.getItemProperty("filterCaption").setValue(Strings.nullToEmpty((String) column.getPropertyValue("filterCaption")));
        addPropertyListener("filterCaption", id);
        item.getItemProperty("screen").setValue(Strings.nullToEmpty((String) column.getPropertyValue("screen")));
        addPropertyListener("screen", id);

        id++;
        return id;
    }

    @Override
    protected ValueModel writeItem(Item item) {
        RelatedEntitiesProperty relatedEntitiesProperty = (RelatedEntitiesProperty) item.getItemProperty("_ITEM_").getValue();
        writeProperty("name", item, relatedEntitiesProperty, null);
        writeProperty("caption", item, relatedEntitiesProperty, null);
        writeProperty("filterCaption", item, relatedEntitiesProperty, null);
        writeProperty("screen", item, relatedEntitiesProperty, null);
        return relatedEntitiesProperty;
    }

    @Override
    protected void commit() {
        // On a failed check a notification is shown, the window stays open and the target field is
        // not changed.
        if (!checkName()) {
            return;
        }
        RelatedEntitiesProperties newValue = buildValue();
        // field is null unless the editor was opened through editProperty; the value is then built
        // but not stored anywhere.
        if (field != null)
            field.setValue(newValue);

        close();
    }

    /**
     * Skips rows with an empty name; when called from commit, checkName has already rejected such
     * rows, so every row is included.
     */
    private RelatedEntitiesProperties buildValue() {
        RelatedEntitiesProperties newValue = new RelatedEntitiesProperties();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (Strings.isNullOrEmpty((String)item.getItemProperty("name").getValue()))
                continue;
            newValue.getChildren().add(writeItem(item));
        }
        return newValue;
    }

    private boolean checkName() {
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            if (Strings.isNullOrEmpty((String) item.getItemProperty("name").getValue())) {
                app.showNotification(
                        "Validation Error",
                        "Field name is required"
                );
                return false;
            }
        }
        return true;
    }

    @Override
    public void editProperty(Object value, Field editField) {
      // Stores the target before opening the window so that commit knows which field receives the
      // result.
      this.field = editField;
      app.addWindow(this);
      focus();

      editProperties((RelatedEntitiesProperties) value);
    }

    @Override
    protected Item addNewItem() {
        // Gives each new row its own RelatedEntitiesProperty so that writeItem has an object to
        // fill.
        Item item = super.addNewItem();
        RelatedEntitiesProperty relatedEntitiesProperty = new RelatedEntitiesProperty();
        item.getItemProperty("_ITEM_").setValue(relatedEntitiesProperty);
        return item;
    }

}
