/*
 * Picker action that drops one entry from an OtherComponentsLayout: it removes the field's value
 * from the owner's dependencies, removes the field from the owner's dependencyLayout, then
 * refreshes the selection.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

class RemoveDependencyRowAction extends AbstractPickerField.Action {
    final PickerField field;
    final OtherComponentsLayout owner;

    RemoveDependencyRowAction(OtherComponentsLayout owner, String caption, PickerField field) {
        super(caption);
        this.owner = owner;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent e, AbstractPickerField source) {
        // The value is read while the field is still in place, and updateSelection runs last,
        // after both removals.
        owner.dependencies.remove(field.getValue());
        owner.dependencyLayout.removeComponent(field);
        owner.updateSelection();
    }
}
