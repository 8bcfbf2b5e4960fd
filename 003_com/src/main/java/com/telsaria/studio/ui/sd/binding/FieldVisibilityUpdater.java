/*
 * Sets visibility, required flags and values of the mainDs, entityClassName and viewName fields
 * after a property change. For nested datasources it only hides mainDs. Otherwise
 * runtimePropsDatasource requires mainDs and drops entity and view. Every other type requires an
 * entity and drops mainDs.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;

class FieldVisibilityUpdater implements PropertyChangeHandler {

    private final Item item;
    final DatasourceEditor editor;

    public FieldVisibilityUpdater(DatasourceEditor editor, Item item) {
        this.editor = editor;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        Field mainDsField = editor.form.getField("mainDs");
        boolean nested = (boolean) item.getItemProperty("nested").getValue();
        if (nested) {
            mainDsField.setVisible(false);
            mainDsField.setRequired(false);
            // The early return leaves the entity and view name fields untouched; only mainDs
            // changes for nested items.
            return;
        }
        Field entityClassNameField = editor.form.getField("entityClassName");
        Field viewNameField = editor.form.getField("viewName");
        boolean isRuntimeProps = "runtimePropsDatasource".equals((String) item.getItemProperty("tagName").getValue());
        entityClassNameField.setVisible(!isRuntimeProps);
        entityClassNameField.setRequired(!isRuntimeProps);
        // The view name shows only for non-runtime types that the editor does not hide; a hidden
        // view name is cleared so no stale value stays on the item.
        viewNameField.setVisible(!isRuntimeProps && !editor.isViewNameHidden(item));
        if (!viewNameField.isVisible()) {
            viewNameField.setValue(null);
        }

        mainDsField.setVisible(isRuntimeProps);
        mainDsField.setRequired(isRuntimeProps);
        if (isRuntimeProps) {
            entityClassNameField.setValue(null);
            viewNameField.setValue(null);
            // mainDs options are refilled from the current item each time the runtime branch runs.
            editor.fillMainDsOptions((BeanItem<?>) item, (ComboBox) mainDsField);
        } else {
            mainDsField.setValue(null);
        }
    }
}
