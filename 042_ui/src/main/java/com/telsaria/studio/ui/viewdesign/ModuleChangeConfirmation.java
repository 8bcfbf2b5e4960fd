package com.telsaria.studio.ui.viewdesign;

import com.telsaria.studio.common.model.ViewConfig;
import com.telsaria.studio.ui.common.ConfirmListener;

class ModuleChangeConfirmation implements ConfirmListener {
    final ViewConfig entry;
    final ViewConfigChangeListener owner;

    ModuleChangeConfirmation(ViewConfigChangeListener owner, ViewConfig entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public void onClose(boolean confirm) {
        if (!confirm) {
            // Restoring the previous value fires the change listener again, but prev
            // then equals the current config, so no second dialog opens.
            owner.panel.viewConfigSelect.setValue(owner.panel.prevViewConfig);
        } else {
            owner.panel.prevViewConfig = entry;
        }
    }
}
