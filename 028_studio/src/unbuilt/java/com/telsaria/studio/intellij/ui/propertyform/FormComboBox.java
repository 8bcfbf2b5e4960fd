/*
 * A combo box whose items live in an ArrayListModel bound to a ValueModel through ComboBoxAdapter,
 * so the selection reads and writes the bound value. The element methods edit that list model
 * directly, and the add methods skip elements that are already present.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.intellij.openapi.ui.ComboBox;
import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.common.collect.ArrayListModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FormComboBox<T> extends ComboBox<T> {
    private ArrayListModel<T> listModel;

    public FormComboBox(List<T> items, ValueModel valueModel) {
        listModel = new ArrayListModel<>(items);

        setModel(new ComboBoxAdapter(listModel, valueModel));
    }

    @Override
    public T getSelectedItem() {
        // Reads the adapter's selection, which comes from the bound value, with an unchecked cast.
        return (T) dataModel.getSelectedItem();
    }

    public void addElement(T element) {
        if (!listModel.contains(element)) {
            listModel.add(element);
        }
    }

    public void addElement(int index, T element) {
        if (!listModel.contains(element)) {
            listModel.add(index, element);
        }
    }

    public void addAll(Collection<T> elements) {
        // Goes through addElement(T), so duplicates are skipped and a subclass override of it runs
        // for each element.
        elements.forEach(this::addElement);
    }

    public boolean removeElement(T element) {
        return listModel.remove(element);
    }

    public void removeAllElements() {
        listModel.clear();
    }

    public boolean retainAll(Collection<T> c) {
        return listModel.retainAll(c);
    }

    public boolean containsElement(T element) {
        return listModel.contains(element);
    }

    public List<T> getElements() {
        // Returns a copy, so changing it does not change the combo's items.
        return new ArrayList<>(listModel);
    }
}
