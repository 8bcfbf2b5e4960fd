/*
 * Base property-table cell editor whose hooks do nothing by default: no preferred focus component,
 * not a boolean editor, and an empty activate().
 */
package com.telsaria.studio.intellij.ui.ptable;

import com.intellij.util.ui.AbstractTableCellEditor;

import javax.swing.JComponent;

public abstract class PTableCellEditor extends AbstractTableCellEditor {
    public JComponent getPreferredFocusComponent() {
        return null;
    }

    public boolean isBooleanEditor() {
        return false;
    }

    public void activate() {

    }
}
