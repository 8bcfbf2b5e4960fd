/*
 * Handles the dialog's cancel button by clearing the editor's committed flag and then closing the
 * window; this listener applies no mapping change.
 */
package com.telsaria.studio.ui.dbfirst.mapping;

import com.vaadin.ui.Button;

class CancelClickListener implements Button.ClickListener {
        final ColumnMappingEditor columnMappingEditor;

        CancelClickListener(ColumnMappingEditor columnMappingEditor) {
            this.columnMappingEditor = columnMappingEditor;
        }

        @Override
        public void buttonClick(Button.ClickEvent buttonClickEvent) {
            // Reset so callers reading isCommitted treat the dialog as dismissed.
            columnMappingEditor.committed = false;
            columnMappingEditor.close();
        }
    }
