/*
 * When an editor window closes, the panel selects again the entity that window was opened for, so
 * the table selection returns to it.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.ui.Window;

class MappingCloseListener implements Window.CloseListener {

    final Entity entity;
    final MappingPanel panel;

    MappingCloseListener(MappingPanel panel, Entity entity) {
        this.panel = panel;
        this.entity = entity;
    }

    @Override
    public void windowClose(Window.CloseEvent closeEvent) {
        panel.selectTable(entity);
    }
}
