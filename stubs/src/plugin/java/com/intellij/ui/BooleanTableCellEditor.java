// Stand-in for IntelliJ's com.intellij.ui.BooleanTableCellEditor (not in kotlin-compiler): a Swing table
// cell editor with a centred check box for a boolean value.
package com.intellij.ui;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

public class BooleanTableCellEditor extends DefaultCellEditor {
    public BooleanTableCellEditor() {
        super(new JCheckBox());
        ((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
    }
}
