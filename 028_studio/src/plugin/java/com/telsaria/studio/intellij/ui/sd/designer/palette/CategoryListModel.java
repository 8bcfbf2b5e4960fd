/*
 * Holds the categories and an index-aligned list of shown counts. update replaces both lists,
 * firing a removal event and then an addition event so the JList sees the whole swap.
 */
package com.telsaria.studio.intellij.ui.sd.designer.palette;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * The palette's categories, each with the number of items it shows.
 */
public class CategoryListModel extends AbstractListModel<Category> {
    private final List<Category> categories = new ArrayList<>();
    private final List<Integer> itemCounts = new ArrayList<>();

    public void update(List<Category> categories, List<Integer> itemCounts) {
        int oldSize = this.categories.size();
        this.categories.clear();
        this.itemCounts.clear();
        // Events fire only for non-empty intervals: 0 to oldSize - 1 here, and 0 to size - 1
        // below.
        if (oldSize > 0) {
            fireIntervalRemoved(this, 0, oldSize - 1);
        }
        this.categories.addAll(categories);
        this.itemCounts.addAll(itemCounts);
        if (!categories.isEmpty()) {
            fireIntervalAdded(this, 0, categories.size() - 1);
        }
    }

    int getItemCount(int index) {
        // When fewer counts than categories are stored, the category's real item size is used;
        // e.g. with no counts, index 2 reports category 2's item size.
        return index < itemCounts.size() ? itemCounts.get(index) : getElementAt(index).getItems().size();
    }

    @Override
    public int getSize() {
        return categories.size();
    }

    @Override
    public Category getElementAt(int index) {
        return categories.get(index);
    }
}
