// Stand-in for IntelliJ's com.intellij.util.ui.AbstractTableCellEditor (not in kotlin-compiler): a table
// cell editor with Swing's listener handling; the subclass gives the component and the value.
package com.intellij.util.ui;

import javax.swing.AbstractCellEditor;
import javax.swing.table.TableCellEditor;

public abstract class AbstractTableCellEditor extends AbstractCellEditor implements TableCellEditor {
}
