package com.telsaria.studio.ui.mapping.column;

import com.telsaria.studio.common.model.DbTable;
import com.vaadin.ui.Window;

class MappingEditorCloseListener implements Window.CloseListener {
    final DbTable table;
    final MappingPanel panel;

    MappingEditorCloseListener(MappingPanel panel, DbTable table) {
        this.panel = panel;
        this.table = table;
    }

    /**
     * Runs on every close, whether saved or cancelled. It rebuilds the list and reselects the
     * edited table, which re-enables the buttons.
     */
    @Override
    public void windowClose(Window.CloseEvent closeEvent) {
        panel.selectTable(this.table);
    }
}
