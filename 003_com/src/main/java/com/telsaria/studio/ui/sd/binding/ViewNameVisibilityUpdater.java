/*
 * Shows the view name picker and refills its options, or hides and clears it, depending on the
 * editor's isViewNameHidden for the current item.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;

class ViewNameVisibilityUpdater implements PropertyChangeHandler {

    private Item item;
    final DatasourceEditor editor;

    public ViewNameVisibilityUpdater(DatasourceEditor editor, Item item) {
        this.editor = editor;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        LookupPickerField viewNameField = (LookupPickerField) editor.form.getField("viewName");
        if (editor.isViewNameHidden(item)) {
            viewNameField.setVisible(false);
            // Clearing stops a hidden field from keeping a view name on the item.
            viewNameField.setValue(null);
        } else {
            viewNameField.setVisible(true);
            editor.fillViewNameOptions((BeanItem<?>) item, viewNameField);
        }
    }
}
