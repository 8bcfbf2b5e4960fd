package com.telsaria.studio.ui.dbfirst.mapping;

import com.vaadin.ui.Button;

/**
 * Closes the column dialog only after a successful save.
 */
class OkClickListener implements Button.ClickListener {
        final ColumnMappingEditor columnMappingEditor;

        OkClickListener(ColumnMappingEditor columnMappingEditor) {
            this.columnMappingEditor = columnMappingEditor;
        }

        @Override
        public void buttonClick(Button.ClickEvent buttonClickEvent) {
            if (columnMappingEditor.save()) {
                // Set only on success; a failed save leaves the dialog open and unconfirmed.
                columnMappingEditor.confirmed = true;
                columnMappingEditor.close();
            }
        }
    }
