// Stand-in for IntelliJ's com.intellij.ui.CollectionComboBoxModel (not in kotlin-compiler): a combo box
// model over a list of items, with the selected item (the first one at the start).
package com.intellij.ui;

import java.util.List;

import javax.swing.ComboBoxModel;

import org.jetbrains.annotations.NotNull;

public class CollectionComboBoxModel<T> extends CollectionListModel<T> implements ComboBoxModel<T> {
    private Object selection;

    public CollectionComboBoxModel() {
        super();
    }

    public CollectionComboBoxModel(@NotNull List<T> items) {
        super(items);
        selection = items.isEmpty() ? null : items.get(0);
    }

    public CollectionComboBoxModel(@NotNull List<T> items, T selection) {
        super(items);
        this.selection = selection;
    }

    @Override
    public void setSelectedItem(Object item) {
        selection = item;
        fireContentsChanged(this, -1, -1);
    }

    @Override
    public Object getSelectedItem() {
        return selection;
    }

    @SuppressWarnings("unchecked")
    public T getSelected() {
        return (T) selection;
    }
}
