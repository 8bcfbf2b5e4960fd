/*
 * Backs the indexes table with three columns over a list of Index objects: unique, constraint and
 * name. Each column reads and writes the Index through its getter and setter. The two checkbox
 * columns are editable only while uniqueEnabled is set. isDataChanged decides whether a table
 * event altered a stored value.
 */
package com.telsaria.studio.intellij.ui.entity.indexes;

import com.telsaria.studio.backend.model.Index;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.swing.event.TableModelEvent;

import org.jetbrains.annotations.NotNull;

public class IndexesTableModel extends CubaAbstractTableModel<Index> {

    /**
     * Read on every editability check, so changing it takes effect without rebuilding the columns.
     */
    boolean uniqueEnabled;

    public IndexesTableModel(@NotNull Collection<Index> data) {
        super(data);
        // The flag can be set after init() because the editable overrides read it only when asked,
        // not when the columns are built.
        init();
        this.uniqueEnabled = true;
    }

    @Override
    protected List<ColumnMetaInfo<Index, ?>> createColumnMetaInfo() {
        //noinspection unchecked
        return ContainerUtil.immutableList(
                new EditableColumnMetaInfo<Index, Boolean>(EntityResourceBundle.message("IndexesEditor.indexesTable.unique"),
                        Index::isUnique, Index::setUnique, Boolean.class) {
                    @Override
                    public boolean isEditable() {
                        return uniqueEnabled;
                    }
                },
                new EditableColumnMetaInfo<Index, Boolean>(EntityResourceBundle.message("IndexesEditor.indexesTable.constraint"),
                        Index::isConstraint, Index::setConstraint, Boolean.class) {
                    @Override
                    public boolean isEditable() {
                        return uniqueEnabled;
                    }
                },
                new EditableColumnMetaInfo<>(EntityResourceBundle.message("IndexesEditor.indexesTable.name"),
                        Index::getName, Index::setName, String.class));
    }

    public void setUniqueEnabled(boolean uniqueEnabled) {
        this.uniqueEnabled = uniqueEnabled;
    }

    @Override
    public boolean isDataChanged(TableModelEvent tableModelEvent, List<Index> list) {
        // A negative column or row marks an event that is not about a single cell. A row beyond
        // the list cannot be compared. Both cases count as changed.
        if (tableModelEvent.getColumn() < 0 || tableModelEvent.getFirstRow() < 0 || tableModelEvent.getFirstRow() >= list.size()) {
            return true;
        }
        // Otherwise only the first changed row in the event's column is compared. Equal values in
        // the given list and the model's data mean nothing changed.
        ColumnMetaInfo<Index, ?> meta = columnMetaInfo.get(tableModelEvent.getColumn());
        return !Objects.equals(
                meta.getValue(list.get(tableModelEvent.getFirstRow())),
                meta.getValue(data.get(tableModelEvent.getFirstRow())));
    }
}
