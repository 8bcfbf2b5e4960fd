/*
 * When an editor window closes, this hands the mapping that editor was opened for to the panel's
 * activateAndSelectItem. openEditor attaches one such listener to each editor.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.MappingEntity;
import com.vaadin.ui.Window;

class MappingCloseListener implements Window.CloseListener {
    final MappingEntity mapping;
    final MappingPanel panel;

    MappingCloseListener(MappingPanel mappingPanel, MappingEntity mapping) {
        this.panel = mappingPanel;
        this.mapping = mapping;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        panel.activateAndSelectItem(mapping);
    }
}
