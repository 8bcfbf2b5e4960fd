/*
 * Deletes one base project row: the map entry keyed by the row's GAV goes first, then the row's
 * picker leaves the layout, and the owner's summary field is rebuilt from what remains.
 */
package com.telsaria.studio.ui.pm;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

class BaseProjectRemoveAction extends AbstractPickerField.Action {
    final ComponentBaseProjectsLayout owner;
    final PickerField field;

    BaseProjectRemoveAction(ComponentBaseProjectsLayout owner, String caption, PickerField field) {
        super(caption);
        this.owner = owner;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
        owner.baseProjectMap.remove(field.getValue());
        owner.mainContent.removeComponent(field);
        owner.updateBaseProjectsField();
    }
}
