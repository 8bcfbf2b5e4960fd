package com.telsaria.studio.intellij.ui.ptable;

import com.intellij.openapi.actionSystem.DataContext;

import java.util.Collections;
import java.util.List;

import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One row of a PTable: a name, a value, and an optional parent group whose children show under it
 * when it is expanded.
 */
public abstract class PTableItem {
    private PTableGroupItem myParent;
    private boolean myExpanded;
    private StarState myStarState;

    @Nullable
    public PTableGroupItem getParent() {
        return myParent;
    }

    public void setParent(@Nullable PTableGroupItem parent) {
        myParent = parent;
    }

    @NotNull
    public List<PTableItem> getChildren() {
        return Collections.emptyList();
    }

    public boolean hasChildren() {
        return !getChildren().isEmpty();
    }

    public boolean isExpanded() {
        return myExpanded;
    }

    public void setExpanded(boolean expanded) {
        myExpanded = expanded;
    }

    /**
     * Number of groups above this item.
     */
    public int getDepth() {
        int depth = 0;
        for (PTableItem parent = myParent; parent != null; parent = parent.getParent()) {
            depth++;
        }
        return depth;
    }

    @NotNull
    public abstract String getName();

    @Nullable
    public abstract Object getValue();

    /**
     * The value as text, or null when there is none.
     */
    @Nullable
    public String getResolvedValue() {
        Object value = getValue();
        return value == null ? null : String.valueOf(value);
    }

    public boolean isDefaultValue(@Nullable String text) {
        return text == null;
    }

    public abstract void setValue(@Nullable Object value);

    @Nullable
    public String getTooltipText() {
        return null;
    }

    public boolean isEditable(int column) {
        return false;
    }

    @NotNull
    public StarState getStarState() {
        return myStarState;
    }

    public void setStarState(@NotNull StarState starState) {
        myStarState = starState;
    }

    /**
     * A renderer for this item's value cell, or null to use the table's renderer provider.
     */
    @Nullable
    public TableCellRenderer getCellRenderer() {
        return null;
    }

    /**
     * Deletes the values of this item's children; an item without children has none.
     */
    public void deleteGroupValues(DataContext dataContext) {
        for (PTableItem child : getChildren()) {
            child.setValue(null);
        }
    }
}
