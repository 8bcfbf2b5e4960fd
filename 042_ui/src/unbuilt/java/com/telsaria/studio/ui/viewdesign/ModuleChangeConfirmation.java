package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.model.ViewConfigFile;
import com.telsaria.studio.ui.common.ConfirmListener;

class ModuleChangeConfirmation implements ConfirmListener {
    final ViewConfigFile entry;
    final ViewConfigChangeListener owner;

    ModuleChangeConfirmation(ViewConfigChangeListener owner, ViewConfigFile entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public void onClose(boolean confirm) {
        if (!confirm) {
            owner.panel.viewConfigComboBox.setValue(owner.panel.viewConfig);
        } else {
            owner.panel.viewConfig = entry;
        }
    }
}
