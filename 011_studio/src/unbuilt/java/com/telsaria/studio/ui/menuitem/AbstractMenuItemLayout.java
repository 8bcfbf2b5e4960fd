/*
 * Helpers that build menu item fields for a PropertiesTable rather than a bound form; each field
 * they return is unbound and has a localized caption. The insert-after and insert-before combo
 * boxes take their options from the shared itemNames list, extended with the item's current value.
 * Each one's listener looks up its counterpart in the table by property id and disables it while a
 * value is set. For a new item (newItem true) the listeners skip menuHelper.setInsertPosition, so
 * only existing items record which side was changed.
 */
package com.telsaria.studio.ui.menuitem;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuItem;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.ed.attr.PropertiesTable;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;

public class AbstractMenuItemLayout extends VerticalLayout {

    protected final Messages messages;
    /**
     * Shared with the caller and appended to by the create methods.
     */
    protected final List<String> itemNames;
    App app;
    protected Module context;
    private MenuEditor menuHelper;
    private MenuItem menuItem;

    public AbstractMenuItemLayout(Messages messages, List<String> itemNames, MenuEditor menuHelper, MenuItem menuItem,
                                  App app, Module context) {
        this.messages = messages;
        this.itemNames = itemNames;
        this.menuHelper = menuHelper;
        this.menuItem = menuItem;
        this.app = app;
        this.context = context;

        setStyleName("light");
        setWidth(100, Sizeable.Unit.PERCENTAGE);
    }

    protected TextField createStylenameField() {
        TextField stylenameField = new TextField();
        // Makes a null stylename show as an empty box instead of the default "null" text.
        stylenameField.setNullRepresentation("");
        stylenameField.setCaption(messages.getMessage("MenuItemPropertiesPanel.MenuItem.stylename"));
        return stylenameField;
    }

    protected ComboBox createInsertAfterField(PropertiesTable propertiesTable, Item item, Object itemId, boolean newItem) {
        // The current value is read through itemId, but the counterpart is read through the fixed
        // id "insertBefore". The value must be a String, or the cast fails.
        String insertAfterValue = (String) item.getItemProperty(itemId).getValue();
        if (!Strings.isNullOrEmpty(insertAfterValue) && !itemNames.contains(insertAfterValue)) {
            itemNames.add(insertAfterValue);
        }
        // The combo box takes its options from itemNames as they are at this moment; names added
        // later do not appear in it.
        final ComboBox insertAfterField = new ComboBox(
                messages.getMessage("MenuItemPropertiesPanel.MenuItem.insertAfter"), itemNames);
        insertAfterField.setFilteringMode(FilteringMode.CONTAINS);
        // The item must have an insertBefore property; a missing one yields null and the getValue
        // call fails.
        if (!Strings.isNullOrEmpty((String) item.getItemProperty("insertBefore").getValue())) {
            insertAfterField.setEnabled(false);
        }
        insertAfterField.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            if (!newItem) {
                menuHelper.setInsertPosition(menuItem, false);
            }
            // The counterpart may not have been created in the table yet. In that case the
            // listener returns after the insert position has already been updated.
            Field insertBeforeField = propertiesTable.getField("insertBefore");
            if (insertBeforeField == null) return;

            if (!Strings.isNullOrEmpty((String) e.getProperty().getValue())) {
                insertBeforeField.setEnabled(false);
            } else {
                insertBeforeField.setEnabled(true);
            }
        });
        return insertAfterField;
    }

    protected ComboBox createInsertBeforeField(PropertiesTable propertiesTable, Item item, Object itemId, boolean newItem) {
        // Mirrors createInsertAfterField with the roles swapped; setInsertPosition receives true
        // here.
        String insertBeforeValue = (String) item.getItemProperty(itemId).getValue();
        if (!Strings.isNullOrEmpty(insertBeforeValue) && !itemNames.contains(insertBeforeValue)) {
            itemNames.add(insertBeforeValue);
        }
        final ComboBox insertBeforeField = new ComboBox(
                messages.getMessage("MenuItemPropertiesPanel.MenuItem.insertBefore"), itemNames);
        insertBeforeField.setFilteringMode(FilteringMode.CONTAINS);
        if (!Strings.isNullOrEmpty((String) item.getItemProperty("insertAfter").getValue())) {
            insertBeforeField.setEnabled(false);
        }
        insertBeforeField.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            if (!newItem) {
                menuHelper.setInsertPosition(menuItem, true);
            }
            Field insertAfterField = propertiesTable.getField("insertAfter");
            if (insertAfterField == null) return;

            if (!Strings.isNullOrEmpty((String) e.getProperty().getValue())) {
                insertAfterField.setEnabled(false);
            } else {
                insertAfterField.setEnabled(true);
            }
        });
        return insertBeforeField;
    }

    protected Field createIconField() {
        PickerField iconField = new PickerField();
        iconField.setCaption(messages.getMessage("MenuItemPropertiesPanel.MenuItem.icon"));
        // Immediate mode sends each change to the server right away instead of waiting for the
        // next request.
        iconField.setImmediate(true);
        // The action receives this layout and the icon field, and its caption is "iconAction".
        IconFieldAction fieldAction = new IconFieldAction(this, "iconAction", iconField);
        fieldAction.setIcon(FontAwesome.ELLIPSIS_H);
        iconField.addAction(fieldAction);
        return iconField;
    }
}
