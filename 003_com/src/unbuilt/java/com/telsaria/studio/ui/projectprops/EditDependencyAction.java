/*
 * Picker action that edits one group:artifact:version entry of an OtherComponentsLayout through a
 * GavInputDialog, and replaces the old entry only when the new one is accepted.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.vaadin.ui.Button;

import java.util.Objects;

class EditDependencyAction extends AbstractPickerField.Action {
    final PickerField field;
    final OtherComponentsLayout owner;

    EditDependencyAction(OtherComponentsLayout owner, String caption, PickerField field) {
        super(caption);
        this.owner = owner;
        this.field = field;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent e, AbstractPickerField source) {
        GavInputDialog dialog = new GavInputDialog(owner.app, owner.messages);

        final String gavBeforeEdit = field.getValue();
        dialog.setGav(gavBeforeEdit);

        final PickerField thisField = field;
        dialog.setCommitHandler((group, name, version) -> {
            String enteredGav = dialog.getGav();
            // An unchanged value is accepted without touching the owner's state.
            if (Objects.equals(gavBeforeEdit, enteredGav)) {
                return true;
            }

            // The new project is added before the old entry is removed, so a rejected group or a
            // failed add returns false and leaves the old entry and the field value as they were.
            if (owner.isAllowedProject(group) && owner.addBaseProject(group, name, version, false)) {
                owner.dependencies.remove(gavBeforeEdit);
                thisField.setValue(enteredGav);
                owner.updateSelection();

                return true;
            }
            return false;
        });

        owner.app.showWindow(dialog);
    }
}
