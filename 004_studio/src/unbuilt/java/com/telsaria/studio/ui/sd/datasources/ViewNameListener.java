/*
 * Turns the "editView" action button of the viewName picker on only when the chosen view name is
 * not blank and is neither "_minimal" nor "_local". If the field or the button is missing, it
 * returns without doing anything.
 */
package com.telsaria.studio.ui.sd.datasources;

import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property;
import com.vaadin.ui.Button;

import org.apache.commons.lang.StringUtils;

class ViewNameListener implements Property.ValueChangeListener {
    final EditorContext owner;

    ViewNameListener(EditorContext owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        LookupPickerField viewNameField = (LookupPickerField) owner.fieldGroup.getField("viewName");
        if (viewNameField == null) {
            return;
        }

        Button editViewButton = viewNameField.getActionButton("editView");
        if (editViewButton == null) {
            return;
        }

        // The value comes from the event's property, not from the picker. "_local" turns the
        // button off, and any other non-blank name turns it on.
        String viewName = (String) event.getProperty().getValue();
        editViewButton.setEnabled(StringUtils.isNotBlank(viewName) && !"_minimal".equals(viewName) && !"_local".equals(viewName));
    }
}
