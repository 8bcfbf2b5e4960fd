/*
 * When the editor window this is attached to closes, asks the panel to reactivate and select the
 * entity captured at construction, so the table returns to the row that was edited.
 */
package com.telsaria.studio.ui.mapping;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.ui.dbfirst.mapping.MappingPanel;
import com.vaadin.ui.Window;

class EditorCloseListener implements Window.CloseListener {
    final Entity entity;
    final MappingPanel panel;

    EditorCloseListener(MappingPanel panel, Entity entity) {
        this.panel = panel;
        this.entity = entity;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        panel.activateAndSelectItem((MappingEntity) entity);
    }
}
