/*
 * Window close listener that asks the owning panel to activate and reselect the mapping that was
 * being edited when that editor window closes.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.ui.Window;

class ReloadOnCloseListener implements Window.CloseListener {
    final MappingEntity mapping;
    final MappingPanel owner;

    ReloadOnCloseListener(MappingPanel owner, MappingEntity mapping) {
        this.owner = owner;
        this.mapping = mapping;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        owner.activateAndSelectItem(mapping);
    }
}
