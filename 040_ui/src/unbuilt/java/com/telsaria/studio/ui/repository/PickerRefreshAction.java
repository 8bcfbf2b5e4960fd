/*
 * Picker action that hands its field to the owning panel's handlePickerAction on each click.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

class PickerRefreshAction extends AbstractPickerField.Action {

    final PickerField pickerField;
    final AdvancedProjectPropertiesPanel owner;

    PickerRefreshAction(AdvancedProjectPropertiesPanel owner, String name, PickerField pickerField) {
        super(name);

        this.owner = owner;
        this.pickerField = pickerField;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField source) {
        // The field stored at construction is passed rather than the source argument, so the owner
        // always gets the field this action was created for.
        owner.handlePickerAction(pickerField);
    }
}
