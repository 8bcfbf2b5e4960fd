/*
 * Listens for value changes on a new-project editor field. When the editor's autoModification
 * counter is zero, meaning no programmatic update is in progress, it clears
 * rootPackageModificationNeeded so later automatic root package fills stop.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.Property;

class DirtyFlagResetListener implements Property.ValueChangeListener {
    final NewProjectWindow editor;

    DirtyFlagResetListener(NewProjectWindow editor) {
        this.editor = editor;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (editor.autoModification == 0) {
            // a change made outside a programmatic update stops auto-filling
            editor.rootPackageModificationNeeded = false;
        }
    }
}
