/*
 * Handles the dialog's OK button by committing the column mapping editor first.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.vaadin.ui.Button;

class OkClickListener implements Button.ClickListener {
        final ColumnMappingEditor columnMappingEditor;

        OkClickListener(ColumnMappingEditor columnMappingEditor) {
            this.columnMappingEditor = columnMappingEditor;
        }

        @Override
        public void buttonClick(Button.ClickEvent buttonClickEvent) {
            // On a failed commit the window stays open so the user can correct the input; the flag
            // is set and the window closed only after success.
            if (columnMappingEditor.commit()) {
                columnMappingEditor.committed = true;
                columnMappingEditor.close();
            }
        }
    }
