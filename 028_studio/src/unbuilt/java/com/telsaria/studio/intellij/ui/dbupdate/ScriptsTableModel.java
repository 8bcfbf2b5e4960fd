/*
 * Table model of database scripts, kept in DbScript's natural order, with columns for name, status
 * and last modification. Static helpers map a JTable's selection back to script objects.
 * getRowColor picks each row's text colour from the script's status, and ScriptsTable applies that
 * colour.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.model.DbScript;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.intellij.ui.CubaColor;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;

import java.awt.Color;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;

import one.util.streamex.IntStreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptsTableModel extends CubaAbstractTableModel<DbScript> {

    public ScriptsTableModel(Collection<DbScript> items) {
        super(items, Comparator.<DbScript>naturalOrder());

        this.init();
    }

    @Override
    protected List<ColumnMetaInfo<DbScript, ?>> createColumnMetaInfo() {
        // Column order matches ScriptsTable's width shares: name 76%, status 12%, last
        // modification 12%. Name and date sort as strings, so dates are ordered by their formatted
        // text. Status is given no comparator here.
        return ImmutableList.<ColumnMetaInfo<DbScript, ?>>builder()
                .add(new ColumnMetaInfo<>(
                        DbUpdatesBundle.message("DbScriptsManager.name"),
                        DbScript::getName, String.class, String::compareTo))
                .add(new ColumnMetaInfo<>(
                        DbUpdatesBundle.message("DbScriptsManager.status"),
                        DbScript::getStatus, DbScript.Status.class))
                .add(new ColumnMetaInfo<>(
                        DbUpdatesBundle.message("DbScriptsManager.lastModification"),
                        DbScript::getLastModificationFormatted, String.class, String::compareTo))
                .build();
    }

    public static DbScript[] getSelectedRows(JTable table) {
        ScriptsTableModel model = ((ScriptsTableModel) table.getModel());
        // Selected row indexes are looked up directly in the model's data list, so view and model
        // order must agree. For example, a selection of {0, 2} gives the scripts at positions 0
        // and 2, and an empty selection gives an empty array.
        return IntStreamEx.of(table.getSelectedRows())
                .mapToObj(model.getData()::get)
                .toArray(DbScript[]::new);
    }

    @Nullable
    public static DbScript getSelectedRow(JTable table) {
        ScriptsTableModel model = ((ScriptsTableModel) table.getModel());
        int row = table.getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected, which becomes null here.
        return row >= 0 ? model.getData().get(row) : null;
    }

    @Override
    @NotNull
    public Color getRowColor(@NotNull DbScript rowData) {
        Color color;
        // A NEW script is red if it contains a drop statement and green otherwise. MANUAL,
        // EXCLUDED and TO_BE_DELETED scripts are gray, and any other status is black. For example,
        // a NEW script that drops a table shows red.
        switch (rowData.getStatus()) {
            case NEW:
                color = rowData.hasDropStatement() ? CubaColor.RED : CubaColor.GREEN;
                break;
            case MANUAL:
            case EXCLUDED:
            case TO_BE_DELETED:
                color = CubaColor.GRAY;
                break;
            default:
                color = CubaColor.BLACK;
        }

        return color;
    }
}
