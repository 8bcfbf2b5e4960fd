/*
 * Forwards edit-button clicks to the editor, which opens the column dialog for the selected row,
 * or does nothing without a selection.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.vaadin.ui.Button;

class EditMappingClickListener implements Button.ClickListener {
    final TableMappingEditor editor;

    EditMappingClickListener(TableMappingEditor editor) {
        this.editor = editor;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        editor.editColumnMapping();
    }
}
