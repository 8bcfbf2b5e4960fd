/*
 * Listens for value changes on a lookup field and asks the owner of the given layout to refresh
 * the view action buttons for that field. It holds only the two references passed to its
 * constructor.
 */
package com.telsaria.studio.ui.template.lookup;

import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.template.browse.TemplatePropertiesLayout.DynamicPropertiesLayout;
import com.vaadin.data.Property;

class LookupFieldRefresher implements Property.ValueChangeListener {

    final LookupPickerField lookupField;
    final DynamicPropertiesLayout layout;

    LookupFieldRefresher(DynamicPropertiesLayout layout, LookupPickerField lookupField) {
        this.layout = layout;
        this.lookupField = lookupField;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        layout.getOwner().updateViewActionButtons(lookupField);
    }
}
