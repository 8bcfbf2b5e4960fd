package com.telsaria.studio.intellij.ui.ptable;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An item that groups other items; its children are listed under it when it is expanded.
 */
public abstract class PTableGroupItem extends PTableItem {
    private final List<PTableItem> myChildren = new ArrayList<>();

    @NotNull
    @Override
    public List<PTableItem> getChildren() {
        return myChildren;
    }

    public void addChild(@NotNull PTableItem item) {
        myChildren.add(item);
        item.setParent(this);
    }

    /** The label the name column shows for one of this group's children: the child's own name. */
    @NotNull
    public String getChildLabel(@NotNull PTableItem item) {
        return item.getName();
    }
}
