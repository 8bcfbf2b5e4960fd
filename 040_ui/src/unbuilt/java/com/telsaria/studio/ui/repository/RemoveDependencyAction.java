package com.telsaria.studio.ui.repository;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

/**
 * Removes the map entry keyed by the row's GAV, removes the row, and refreshes the options so the
 * dependency's components become enabled again.
 */
class RemoveDependencyAction extends AbstractPickerField.Action {

    final PickerField rowField;
    final DependencyListLayout owner;

    RemoveDependencyAction(DependencyListLayout owner, String name, PickerField rowField) {
        super(name);
        this.owner = owner;
        this.rowField = rowField;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
        owner.dependenciesByGav.remove(rowField.getValue());

        owner.rowsLayout.removeComponent(rowField);
        owner.refreshOptions();
    }
}
