/*
 * Forwards every value change of a view picker to the owning properties layout's owner, which then
 * refreshes the picker's view action buttons.
 */
package com.telsaria.studio.ui.template.properties;

import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.template.browse.TemplatePropertiesLayout.DynamicPropertiesLayout;
import com.vaadin.data.Property;

public class PickerValueListener implements Property.ValueChangeListener {
    final LookupPickerField picker;
    final DynamicPropertiesLayout owner;

    public PickerValueListener(DynamicPropertiesLayout owner, LookupPickerField picker) {
        this.owner = owner;
        this.picker = picker;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The event itself is ignored, and the picker given at construction is passed on.
        owner.getOwner().updateViewActionButtons(picker);
    }
}
