/*
 * Presents a list of ThemeVariable objects as a two-column Swing table. Every cell read, write,
 * column class and editability check is passed to the ColumnMetaInfo at that column index. Edits
 * go straight into the objects held in the list, and then the single ValueSetListener is notified.
 */
package com.telsaria.studio.intellij.ui.pm.theme;

import com.telsaria.studio.backend.model.ThemeVariable;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ThemeVariablesTableModel extends AbstractTableModel {
    /**
     * Array position is the column index: 0 is the read-only name column with no setter, and 1 is
     * the editable value column written through ThemeVariable::setValue.
     */
    private static final ColumnMetaInfo[] COLUMN_META_INFOS = {
            new ColumnMetaInfo<>("name", ThemeVariable::getName, null, String.class, false),
            new ColumnMetaInfo<>("value", ThemeVariable::getValue, ThemeVariable::setValue, String.class, true)
    };

    private List<ThemeVariable> data;
    private ValueSetListener listener;

    /**
     * Rows are read from the passed list itself, so its current size is what getRowCount reports.
     */
    public ThemeVariablesTableModel(List<ThemeVariable> data) {
        this.data = data;
    }

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMN_META_INFOS.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return COLUMN_META_INFOS[columnIndex].getValue(data.get(rowIndex));
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // The listener is called after every write, so setValueSetListener must be called before
        // the first edit reaches the table.
        COLUMN_META_INFOS[columnIndex].setValue(data.get(rowIndex), value);
        listener.valueSet();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return COLUMN_META_INFOS[columnIndex].getColumnName();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return COLUMN_META_INFOS[columnIndex].getValueClass();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return COLUMN_META_INFOS[columnIndex].isEditable();
    }

    public void setValueSetListener(ValueSetListener listener) {
        this.listener = listener;
    }

    public interface ValueSetListener {
        void valueSet();
    }
}
