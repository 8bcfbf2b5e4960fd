/*
 * Group row in the property table that carries only a display name. It renders as a blank cell and
 * reports no value and no resolved value. It treats any text as the default. It ignores value
 * writes, star-state changes and group deletion.
 */
package com.telsaria.studio.intellij.ui.sd.designer.handler;

import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableCellRenderer;
import com.telsaria.studio.intellij.ui.ptable.PTableGroupItem;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.ptable.StarState;
import com.intellij.openapi.actionSystem.DataContext;

import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HandlerTableGroupItem extends PTableGroupItem {
    private final String name;

    public HandlerTableGroupItem(String name) {
        super();
        this.name = name;
    }

    @Nullable
    @Override
    public TableCellRenderer getCellRenderer() {
        // Returns a new renderer on each call; its customizeCellRenderer adds no text.
        return new PTableCellRenderer() {
            @Override
            protected void customizeCellRenderer(@NotNull PTable table, @NotNull PTableItem item, boolean selected, boolean hasFocus, int row, int column) {
            }
        };
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    /**
     * Star-state changes are dropped, since the group has no state to mark.
     */
    @Override
    public void setStarState(@NotNull StarState starState) {
    }

    @Nullable
    @Override
    public Object getValue() {
        return null;
    }

    @Nullable
    @Override
    public String getResolvedValue() {
        return null;
    }

    @Override
    public boolean isDefaultValue(@Nullable String text) {
        // Returns true for any text, null included, so every value counts as the default.
        return true;
    }

    @Override
    public void setValue(@Nullable Object value) {

    }

    @Override
    public void deleteGroupValues(DataContext dataContext) {

    }
}
