/*
 * Picker-field action that removes one dependency row by dropping the row's value from the owner's
 * map, taking the row component out of the owner's content, and then having the owner refresh its
 * base-projects field.
 */
package com.telsaria.studio.ui.repository;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.pm.ComponentBaseProjectsLayout;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

class RemoveDependencyAction extends AbstractPickerField.Action {

    final PickerField rowField;
    final ComponentBaseProjectsLayout owner;

    RemoveDependencyAction(ComponentBaseProjectsLayout owner, String name, PickerField rowField) {
        super(name);
        this.owner = owner;
        this.rowField = rowField;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
        // The key is the row field's current value, so a value that is not a map key leaves the
        // map unchanged while the row is still removed.
        owner.baseProjectMap.remove(rowField.getValue());

        owner.mainContent.removeComponent(rowField);
        owner.updateBaseProjectsField();
    }
}
