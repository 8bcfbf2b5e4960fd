// Stand-in for IntelliJ's com.intellij.util.ui.table.TableModelEditor (not in kotlin-compiler): only its
// editable column kind.
package com.intellij.util.ui.table;

import com.intellij.util.ui.ColumnInfo;

public class TableModelEditor {
    /** A column whose cells can be edited. */
    public abstract static class EditableColumnInfo<Item, Aspect> extends ColumnInfo<Item, Aspect> {
        public EditableColumnInfo(String name) {
            super(name);
        }

        @Override
        public boolean isCellEditable(Item item) {
            return true;
        }
    }
}
