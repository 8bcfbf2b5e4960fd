/*
 * Handles the answer to the module-change confirmation. On confirm, the selected config becomes
 * the panel's current view config. On cancel, the combo box is set back to the previous config.
 */
package com.telsaria.studio.ui.ed.view;

import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.app.ConfirmCallback;

class ModuleChangeConfirmListener implements ConfirmCallback {
    final ViewConfig viewConfig;
    final ViewConfigChangeListener viewConfigChangeListener;

    ModuleChangeConfirmListener(ViewConfigChangeListener viewConfigChangeListener, ViewConfig viewConfig) {
        this.viewConfigChangeListener = viewConfigChangeListener;
        this.viewConfig = viewConfig;
    }

    @Override
    public void onClose(boolean confirmed) {
        if (!confirmed) {
            // Setting the combo back triggers the config change listener again. It finds the old
            // config equal to the selection and asks nothing.
            viewConfigChangeListener.panel.viewConfigCombo.setValue(viewConfigChangeListener.panel.viewConfig);
        } else {
            viewConfigChangeListener.panel.viewConfig = viewConfig;
        }
    }
}
