/*
 * Table model for an entity's indexes with three columns: unique and constraint checkboxes and an
 * editable name, each read and written through Index getters and setters. The unique column's
 * editability follows a shared flag that setUniqueEnabled changes. isDataChanged compares an
 * edited cell with the same cell in a list of original indexes to tell whether a table event
 * really changed a value.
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
     * Read by the unique column's isEnabled for every row, so changing it affects all rows at
     * once; the constructor sets it to true.
     */
    boolean uniqueEnabled;

    public IndexesTableModel(@NotNull Collection<Index> data) {
        super(data);
        init();
        this.uniqueEnabled = true;
    }

    @Override
    protected List<ColumnMetaInfo<Index, ?>> createColumnMetaInfo() {
        return ContainerUtil.immutableList(
                new ColumnMetaInfo<Index, Boolean>(
                        EntityResourceBundle.message("IndexesEditor.indexesTable.unique"),
                        Index::isUnique,
                        Index::setUnique,
                        Boolean.class
                ) {
                    @Override
                    public boolean isEnabled(Index rowObject) {
                        return uniqueEnabled;
                    }
                },
                new ColumnMetaInfo<Index, Boolean>(
                        EntityResourceBundle.message("IndexesEditor.indexesTable.constraint"),
                        Index::isConstraint,
                        Index::setConstraint,
                        Boolean.class
                ) {
                },
                new EditableColumnMetaInfo<>(
                        EntityResourceBundle.message("IndexesEditor.indexesTable.name"),
                        Index::getName,
                        Index::setName,
                        String.class
                )
        );

    }

    public void setUniqueEnabled(boolean uniqueEnabled) {
        this.uniqueEnabled = uniqueEnabled;
    }

    public boolean isDataChanged(TableModelEvent event, List<Index> originalIndexes) {
        // An event with a negative column or row index, or one past the original rows, counts as a
        // change; for example, an event at row 3 when there are 3 original indexes is a new row.
        if (event.getColumn() < 0 || event.getFirstRow() < 0 || event.getFirstRow() >= originalIndexes.size()) {
            return true;
        }
        // Only the event's first row is compared; for example, unique true in the original and
        // false in the current data at row 0 returns true.
        ColumnMetaInfo<Index, ?> metaInfo = this.columnMetaInfo.get(event.getColumn());
        return !Objects.equals(
                metaInfo.getValue(originalIndexes.get(event.getFirstRow())),
                metaInfo.getValue(data.get(event.getFirstRow()))
        );
    }
}
