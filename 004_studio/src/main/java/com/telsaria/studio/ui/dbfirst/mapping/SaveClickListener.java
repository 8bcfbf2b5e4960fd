package com.telsaria.studio.ui.dbfirst.mapping;

import com.vaadin.ui.Button;

/**
 * Sends OK to commit, which closes only when both forms commit.
 */
class SaveClickListener implements Button.ClickListener {
    final TableMappingEditor editor;

    SaveClickListener(TableMappingEditor editor) {
        this.editor = editor;
    }

    @Override
    public void buttonClick(Button.ClickEvent clickEvent) {
        editor.commit();
    }
}
