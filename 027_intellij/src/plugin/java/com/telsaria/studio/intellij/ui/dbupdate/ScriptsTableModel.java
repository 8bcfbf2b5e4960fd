/*
 * Backs the scripts table, with one row per DbScript and columns for name, status and formatted
 * last modification, and colours each row by the script's status. The static helpers cast a
 * JTable's model back to this class and map the table's selected indices to DbScript objects. The
 * action buttons and the updates tab use them.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.model.DbScript;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;

import java.awt.Color;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;

import one.util.streamex.IntStreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptsTableModel extends CubaAbstractTableModel<DbScript> {

    public ScriptsTableModel(Collection<DbScript> data) {
        // Comparator.naturalOrder() needs DbScript to be Comparable. It is handed to the
        // superclass as the default row order.
        super(data, Comparator.naturalOrder());
        init();
    }

    @Override
    protected List<ColumnMetaInfo<DbScript, ?>> createColumnMetaInfo() {
        // Columns are name, status and last modification, in that order. Name and date compare as
        // strings, so the date column sorts by its formatted text. The status column is given no
        // comparator.
        return ImmutableList.of(
                new ColumnMetaInfo<>(DbUpdatesBundle.message("DbScriptsManager.name"), DbScript::getName, String.class, String::compareTo),
                new ColumnMetaInfo<>(DbUpdatesBundle.message("DbScriptsManager.status"), DbScript::getStatus, DbScript.Status.class),
                new ColumnMetaInfo<>(DbUpdatesBundle.message("DbScriptsManager.lastModification"), DbScript::getLastModificationFormatted,
                        String.class, String::compareTo)
        );
    }

    @NotNull
    public static DbScript[] getSelectedRows(@NotNull JTable table) {
        ScriptsTableModel model = (ScriptsTableModel) table.getModel();
        // Each selected index is looked up directly in getData(). An empty selection gives an
        // empty array, never null.
        DbScript[] rows = IntStreamEx.of(table.getSelectedRows())
                .mapToObj(model.getData()::get)
                .toArray(DbScript[]::new);
        return rows;
    }

    @Nullable
    public static DbScript getSelectedRow(@NotNull JTable table) {
        ScriptsTableModel model = (ScriptsTableModel) table.getModel();
        int index = table.getSelectedRow();
        // JTable.getSelectedRow() returns -1 when nothing is selected, which maps to null here.
        return index >= 0 ? model.getData().get(index) : null;
    }

    @Override
    public @NotNull Color getRowColor(@NotNull DbScript rowData) {
        // For example, a NEW script containing a drop statement is red and one without is green.
        // MANUAL, EXCLUDED and TO_BE_DELETED are grey, and any other status, such as APPLIED, is
        // black.
        switch (rowData.getStatus()) {
            case MANUAL:
            case EXCLUDED:
            case TO_BE_DELETED: {
                return CubaColor.GRAY;
            }
            case NEW: {
                return rowData.hasDropStatement() ? CubaColor.RED : CubaColor.GREEN;
            }
            default: {
                return CubaColor.BLACK;
            }
        }
    }
}
