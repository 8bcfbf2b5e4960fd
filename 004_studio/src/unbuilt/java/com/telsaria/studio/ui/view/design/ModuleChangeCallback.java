/*
 * Completes the confirmation shown when the user picks a view config from another module.
 * Declining puts the combo back to the panel's remembered config, and accepting makes the chosen
 * config the remembered one.
 */
package com.telsaria.studio.ui.view.design;

import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.common.ConfirmationCallback;

class ModuleChangeCallback implements ConfirmationCallback {

    final ViewConfig viewConfig;
    final ViewConfigChangeListener listener;

    ModuleChangeCallback(ViewConfigChangeListener listener, ViewConfig viewConfig) {
        this.listener = listener;
        this.viewConfig = viewConfig;
    }

    @Override
    public void onClose(boolean accept) {
        if (!accept) {
            // Setting the value fires the change listener again, but the value then equals the
            // remembered config, so no second dialog appears.
            listener.panel.viewConfigCombo.setValue(listener.panel.viewConfig);
        } else {
            listener.panel.viewConfig = viewConfig;
        }
    }
}
