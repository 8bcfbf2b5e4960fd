/*
 * Refreshes the mapping table when a column dialog closes, but only if that dialog committed, so a
 * cancelled dialog leaves the table as it was.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.vaadin.ui.Window;

class RefreshOnCloseListener implements Window.CloseListener {
    final TableMappingEditor editor;
    final ColumnMappingEditor dialog;

    RefreshOnCloseListener(TableMappingEditor editor, ColumnMappingEditor dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public void windowClose(Window.CloseEvent closeEvent) {
        if (dialog.isCommitted()) {
            editor.refreshTable();
        }
    }
}
