/*
 * Picker action that removes one dependency from its owner layout: the map entry keyed by the
 * field's text, and the field's row.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

class RemoveDependencyAction extends AbstractPickerField.Action {
    final PickerField field;

    RemoveDependencyAction(OtherComponentsLayout otherComponentsLayout, String context, PickerField field) {
        super(context);
        this.owner = otherComponentsLayout;
        this.field = field;
    }

    final OtherComponentsLayout owner;


    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField field) {
        owner.dependencies.remove(this.field.getValue());
        owner.pickersLayout.removeComponent(this.field);
        // Runs after the map removal, so options required only by the removed dependency become
        // editable again.
        owner.refreshOptions();
    }

}
