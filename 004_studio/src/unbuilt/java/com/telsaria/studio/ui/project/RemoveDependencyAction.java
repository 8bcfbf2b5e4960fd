/*
 * Picker field action that removes one dependency row and its entry from a DependenciesLayout.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.common.vaadin.PickerField;
import com.telsaria.studio.ui.common.vaadin.PickerField.Action;
import com.vaadin.ui.Button;

class RemoveDependencyAction extends Action {

    final PickerField field;
    final DependenciesLayout owner;

    RemoveDependencyAction(DependenciesLayout owner, String caption, PickerField field) {
        super(caption);
        this.owner = owner;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, PickerField source) {
        // The field's value is the presentation GAV used as the map key, so this drops the
        // dependency that getDependencies would return.
        owner.dependencies.remove(this.field.getValue());
        owner.rowsLayout.removeComponent(this.field);
    }
}
