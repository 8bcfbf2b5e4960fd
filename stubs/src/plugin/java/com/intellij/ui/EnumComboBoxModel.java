// Stand-in for IntelliJ's com.intellij.ui.EnumComboBoxModel (not in kotlin-compiler): a combo box model
// over the constants of an enum, the first one selected at the start.
package com.intellij.ui;

import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.jetbrains.annotations.NotNull;

public class EnumComboBoxModel<E extends Enum<E>> extends AbstractListModel<E> implements ComboBoxModel<E> {
    private final List<E> values;
    private E selected;

    public EnumComboBoxModel(@NotNull Class<E> enumClass) {
        values = Arrays.asList(enumClass.getEnumConstants());
        selected = values.isEmpty() ? null : values.get(0);
    }

    @Override
    public int getSize() {
        return values.size();
    }

    @Override
    public E getElementAt(int index) {
        return values.get(index);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setSelectedItem(Object item) {
        selected = (E) item;
        fireContentsChanged(this, -1, -1);
    }

    @Override
    public E getSelectedItem() {
        return selected;
    }

    public E getSelectedItemTyped() {
        return selected;
    }
}
