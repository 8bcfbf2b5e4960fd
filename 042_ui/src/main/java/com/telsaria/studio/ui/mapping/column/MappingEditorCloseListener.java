/*
 * When the mapping editor window closes, has the panel reactivate and select the entity given to
 * this listener at construction.
 */
package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.dbfirst.mapping.MappingPanel;
import com.vaadin.ui.Window;

class MappingEditorCloseListener implements Window.CloseListener {
    final MappingEntity table;
    final MappingPanel panel;

    MappingEditorCloseListener(MappingPanel panel, MappingEntity table) {
        this.panel = panel;
        this.table = table;
    }

    @Override
    public void windowClose(Window.CloseEvent closeEvent) {
        panel.activateAndSelectItem(this.table);
    }
}
