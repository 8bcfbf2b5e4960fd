package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.intellij.util.swing.StudioTable;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jetbrains.annotations.Nullable;

/**
 * Single-selection table of entity attributes, with each row's text colour taken from the model.
 */
public class EditMappingTable extends StudioTable<EditMappingTableModel, EntityAttribute> {
    private final EditMappingTableModel model;

    public EditMappingTable(EditMappingTableModel model) {
        super(model);
        this.model = model;

        setFocusable(false);
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // The model decides the foreground colour for each row, for example red for
                // unmapped columns; the view row is turned into the model's row first.
                result.setForeground(model.getRowColor(table.convertRowIndexToModel(row)));

                return result;
            }
        });
    }

    @Nullable
    public EntityAttribute getSelectedAttribute() {
        int index = getSelectedRow();
        // Returns null when no row is selected, because getSelectedRow returns -1 then. A sorted
        // view shows the rows in another order, so the view row is turned into the model's row.
        return index < 0 ? null : model.getData().get(convertRowIndexToModel(index));
    }

    @Override
    protected TableRowSorter<TableModel> createRowSorter(EditMappingTableModel model) {
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
        List<ColumnMetaInfo<EntityAttribute, ?>> columns = model.getColumnMetaInfo();
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).isColumnSortAvailable()) {
                sorter.setComparator(i, columns.get(i).getComparator());
                sorter.setSortable(i, true);
            }
            else
                sorter.setSortable(i, false);
        }
        return sorter;
    }
}
