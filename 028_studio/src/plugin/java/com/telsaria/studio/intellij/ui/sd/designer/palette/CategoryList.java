/*
 * Renders each row with a colored cell renderer. The count comes from the CategoryListModel when
 * that is the list's model, and from the category's own items otherwise.
 */
package com.telsaria.studio.intellij.ui.sd.designer.palette;

import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;

/**
 * List of palette categories: each row shows the category's name and its number of items.
 */
public class CategoryList extends ListWithMargin<Category> {
    public CategoryList() {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new ColoredListCellRenderer<Category>() {
            @Override
            protected void customizeCellRenderer(@NotNull JList<? extends Category> list, Category category, int index,
                                                 boolean selected, boolean hasFocus) {
                append(category.getName());
                ListModel<? extends Category> model = list.getModel();
                // The stored count can differ from the items held. An empty search stores no
                // counts, so getItemCount falls back to the category size; for "All Results" the
                // stored count is the total of all matches.
                int count = model instanceof CategoryListModel
                        ? ((CategoryListModel) model).getItemCount(index) : category.getItems().size();
                append(" " + count, SimpleTextAttributes.GRAY_ATTRIBUTES);
            }
        });
    }

    @Override
    protected int getRightMarginWidth() {
        return 16;
    }
}
