/*
 * Copies the folder chosen in the browse window into the new-project editor's path field when OK
 * is clicked; a null or empty selection changes nothing.
 */
package com.telsaria.studio.ui.projectprops;

import com.google.common.base.Strings;
import com.vaadin.ui.Button;

class ValuePickedListener implements Button.ClickListener {
    final FolderBrowseWindow picker;
    final OpenValuePickerListener owner;

    ValuePickedListener(OpenValuePickerListener owner, FolderBrowseWindow picker) {
        this.owner = owner;
        this.picker = picker;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        String path = this.picker.getSelectedPath();
        if (!Strings.isNullOrEmpty(path)) {
            // Raising autoModification around setValue marks the update as programmatic, so
            // listeners such as DirtyFlagResetListener skip it. pathModificationNeeded is cleared
            // first; the counter must be lowered again afterwards or later user edits would look
            // programmatic.
            owner.editor.autoModification++;
            owner.editor.pathModificationNeeded = false;
            owner.editor.pathField.setValue(path);
            owner.editor.autoModification--;
        }
    }
}
