/*
 * Backs the column table in GridLayoutColumnsDialog with one row per ColumnFlex. Each row has a
 * read-only label column and an editable Float flex column, both defined in createColumnMetaInfo
 * and read from or written to the row objects.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

class GridLayoutColumnTableModel extends CubaAbstractTableModel<SdGridLayoutColumnsEditor.ColumnFlex> {

    GridLayoutColumnTableModel(@NotNull Collection<SdGridLayoutColumnsEditor.ColumnFlex> data) {
        super(data);
        init();
    }

    @Override
    protected List<ColumnMetaInfo<SdGridLayoutColumnsEditor.ColumnFlex, ?>> createColumnMetaInfo() {
        // The label comes from the row's current position in the data list, so labels renumber
        // after a removal: deleting row 0 makes the former row 1 show column 0. ColumnFlex does
        // not override equals, so indexOf matches rows by identity.
        Function<SdGridLayoutColumnsEditor.ColumnFlex, String> colNameProvider =
                colFlex -> "column " + getData().indexOf(colFlex);
        return ImmutableList.<ColumnMetaInfo<SdGridLayoutColumnsEditor.ColumnFlex, ?>>builder()
                .add(new ColumnMetaInfo<>(
                        SdResourceBundle.message("GridLayoutColumnsDialog.column.name"),
                        colNameProvider,
                        String.class
                ))
                .add(new EditableColumnMetaInfo<>(
                        SdResourceBundle.message("GridLayoutColumnsDialog.column.flex"),
                        SdGridLayoutColumnsEditor.ColumnFlex::getFlex,
                        SdGridLayoutColumnsEditor.ColumnFlex::setFlex,
                        Float.class
                ))
                .build();
    }
}
