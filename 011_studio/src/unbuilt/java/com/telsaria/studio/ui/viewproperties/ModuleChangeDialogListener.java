/*
 * Handles the answer to the dialog shown when the view moves to a config outside the core module:
 * declining puts the combo back on the panel's current config, confirming makes the picked one
 * current.
 */
package com.telsaria.studio.ui.viewproperties;

import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.common.DialogCallback;

class ModuleChangeDialogListener implements DialogCallback {
    final ViewConfig selectedViewConfig;
    final ViewConfigChangeListener parent;

    ModuleChangeDialogListener(ViewConfigChangeListener parent, ViewConfig selectedViewConfig) {
        this.parent = parent;
        this.selectedViewConfig = selectedViewConfig;
    }

    @Override
    public void onClose(boolean isConfirmed) {
        // Resetting the combo fires the config listener again, but with a value equal to the
        // panel's config, so no second dialog appears.
        if (!isConfirmed) {
            parent.owner.viewConfigCombo.setValue(parent.owner.viewConfig);
        } else {
            parent.owner.viewConfig = selectedViewConfig;
        }
    }
}
