/*
 * Listens for value changes on one lookup picker and asks the owning layout's editor to refresh
 * that picker's edit-view button.
 */
package com.telsaria.studio.ui.template.browse;

import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property;

class LookupChangeListener implements Property.ValueChangeListener {

    final LookupPickerField field;
    final DynamicPropertiesLayout owner;

    LookupChangeListener(DynamicPropertiesLayout owner, LookupPickerField field) {
        this.owner = owner;
        this.field = field;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The stored field is passed on, not the event's source.
        owner.editor.updateEditButton(this.field);
    }
}
