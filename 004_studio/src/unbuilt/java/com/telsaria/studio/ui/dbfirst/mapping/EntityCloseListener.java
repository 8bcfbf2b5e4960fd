/*
 * Reloads the host panel and reselects the given table info whenever the watched window closes,
 * whether or not its changes were saved.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.telsaria.studio.common.model.TableInfo;
import com.vaadin.ui.Window;

class EntityCloseListener implements Window.CloseListener {

    final TableInfo entity;
    final MappingPanel host;

    EntityCloseListener(MappingPanel host, TableInfo entity) {
        this.host = host;
        this.entity = entity;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        host.reloadAndSelect(entity);
    }
}
