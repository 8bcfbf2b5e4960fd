/*
 * A table of mapping entities whose text colour per row comes from the model. One default renderer
 * for Object columns sets every cell's foreground to model.getRowColor(row). The table cannot take
 * focus, and setData passes each new collection straight to the model.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.intellij.util.swing.StudioTable;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class MappingEntityBrowserTable extends StudioTable<MappingEntityBrowserTableModel, MappingEntity> {

    private MappingEntityBrowserTableModel model;

    public MappingEntityBrowserTable(MappingEntityBrowserTableModel model) {
        super(model);
        this.model = model;
        setFocusable(false);
        setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(
                    JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                Component cell = super.getTableCellRendererComponent(
                        table, value, isSelected, hasFocus, row, column);
                // DefaultTableCellRenderer still sets the selection background, but this
                // foreground replaces its selection foreground, so selected rows keep their row
                // colour.
                cell.setForeground(model.getRowColor(row));
                return cell;
            }
        });
    }

    public void setData(Collection<MappingEntity> mappingEntityCollection) {
        model.setData(mappingEntityCollection);
    }
}
