/*
 * A base layout for menu item editors that builds unbound fields on request: a stylename text
 * field, insertAfter and insertBefore combos, and an icon picker. The combos draw options from the
 * shared knownValues list after adding the item's current value. On change they notify the design
 * page unless quiet, then enable or disable the sibling combo found by name in the given
 * FieldLayoutBase.
 */
package com.telsaria.studio.ui.md;

import com.google.common.base.Strings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuItem2;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.ed.attr.FieldLayoutBase;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;

public class AbstractMenuItemLayout extends VerticalLayout {

    protected final Messages messages;
    protected final List<String> knownValues;

    private MenuDesignPage designPage;
    private MenuItem2 menuItem;

    App app;
    protected Module iconSet;

    public AbstractMenuItemLayout(Messages messages, List<String> knownValues, MenuDesignPage designPage, MenuItem2 menuItem, App app, Module iconSet) {
        this.messages = messages;
        this.knownValues = knownValues;
        this.designPage = designPage;
        this.menuItem = menuItem;
        this.app = app;
        this.iconSet = iconSet;
        setStyleName("light");
        setWidth(100, Unit.PERCENTAGE);
    }

    protected TextField createStyleNameField() {
        TextField styleNameField = new TextField();
        // Null shows as empty text, so an item without a stylename displays a blank field.
        styleNameField.setNullRepresentation("");
        styleNameField.setCaption(messages.getMessage("MenuItemPropertiesPanel.MenuItem.stylename"));
        return styleNameField;
    }

    protected ComboBox createInsertAfterField(FieldLayoutBase fieldLayout, Item item, Object propertyId, boolean quiet) {
        // propertyId names this field's own property, but the sibling check below always reads the
        // fixed "insertBefore" property of the same item.
        String value = (String) item.getItemProperty(propertyId).getValue();
        if (!Strings.isNullOrEmpty(value) && !knownValues.contains(value)) {
            knownValues.add(value);
        }
        // The current value was added to knownValues just above, so it is among the options here.
        ComboBox insertAfterField = new ComboBox(messages.getMessage("MenuItemPropertiesPanel.MenuItem.insertAfter"),
                knownValues);
        insertAfterField.setFilteringMode(FilteringMode.CONTAINS);

        if (!Strings.isNullOrEmpty((String) item.getItemProperty("insertBefore").getValue())) {
            insertAfterField.setEnabled(false);
        }

        insertAfterField.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {

            // quiet suppresses only the design page update; sibling toggling still happens.
            if (!quiet) {
                designPage.updateItemPlacement(menuItem, false);
            }

            // The sibling is looked up when the change happens, not when the field is created. If
            // fieldLayout holds no "insertBefore" field, toggling is skipped.
            Field insertBefField = fieldLayout.getField("insertBefore");
            if (insertBefField == null) {
                return;
            }

            String property = (String) e.getProperty().getValue();
            if (!Strings.isNullOrEmpty(property)) {
                insertBefField.setEnabled(false);
            } else {
                insertBefField.setEnabled(true);
            }
        });

        return insertAfterField;
    }

    protected ComboBox createInsertBeforeField(FieldLayoutBase fieldLayout, Item item, Object propertyId, boolean quiet) {

        // This mirrors createInsertAfterField, with the roles of the two properties swapped and
        // true passed to updateItemPlacement.
        String value = (String) item.getItemProperty(propertyId).getValue();
        if (!Strings.isNullOrEmpty(value) && !knownValues.contains(value)) {
            knownValues.add(value);
        }

        ComboBox insertBeforeField = new ComboBox(messages.getMessage("MenuItemPropertiesPanel.MenuItem.insertBefore"),
                knownValues);
        insertBeforeField.setFilteringMode(FilteringMode.CONTAINS);

        if (!Strings.isNullOrEmpty((String) item.getItemProperty("insertAfter").getValue())) {
            insertBeforeField.setEnabled(false);
        }

        insertBeforeField.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            if (!quiet) {
                designPage.updateItemPlacement(menuItem, true);
            }

            Field insertAfField = fieldLayout.getField("insertAfter");
            if (insertAfField == null) {
                return;
            }

            String property = (String) e.getProperty().getValue();
            if (!Strings.isNullOrEmpty(property)) {
                insertAfField.setEnabled(false);
            } else {
                insertAfField.setEnabled(true);
            }
        });

        return insertBeforeField;
    }

    protected Field createIconField() {
        PickerField iconField = new PickerField();
        iconField.setCaption(messages.getMessage("MenuItemPropertiesPanel.MenuItem.icon"));
        // Immediate means a value picked through the icon action reaches the server without
        // waiting for another request.
        iconField.setImmediate(true);
        // The action keeps a reference to this layout and reads its state on each click.
        AbstractPickerField.Action action = new MenuLayoutIconAction(this, "iconAction", iconField);
        action.setIcon(FontAwesome.ELLIPSIS_H);
        iconField.addAction(action);
        return iconField;
    }

}
