/*
 * Closes the mapping editor on Cancel without running save, so the working copy is never applied
 * to the passed-in entity.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.vaadin.ui.Button;

class TableMappingCancelListener implements Button.ClickListener {
    final TableMappingEditor editor;

    TableMappingCancelListener(TableMappingEditor editor) {
        this.editor = editor;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        editor.close();
    }
}
