// Stand-in for IntelliJ's com.intellij.ui.CollectionListModel (not in kotlin-compiler): a Swing list model
// over a list of items that the code adds, removes, replaces and reads back.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;

import org.jetbrains.annotations.NotNull;

public class CollectionListModel<T> extends AbstractListModel<T> {
    private final List<T> items;

    public CollectionListModel() {
        items = new ArrayList<>();
    }

    public CollectionListModel(@NotNull Collection<? extends T> items) {
        this.items = new ArrayList<>(items);
    }

    @SafeVarargs
    public CollectionListModel(T... items) {
        this.items = new ArrayList<>(Arrays.asList(items));
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public T getElementAt(int index) {
        return items.get(index);
    }

    public void add(T element) {
        items.add(element);
        fireIntervalAdded(this, items.size() - 1, items.size() - 1);
    }

    public void add(int index, T element) {
        items.add(index, element);
        fireIntervalAdded(this, index, index);
    }

    public void add(@NotNull List<? extends T> elements) {
        addAll(items.size(), elements);
    }

    public void addAll(int index, @NotNull List<? extends T> elements) {
        if (elements.isEmpty()) {
            return;
        }
        items.addAll(index, elements);
        fireIntervalAdded(this, index, index + elements.size() - 1);
    }

    public T remove(int index) {
        T element = items.remove(index);
        fireIntervalRemoved(this, index, index);
        return element;
    }

    public void remove(T element) {
        int index = items.indexOf(element);
        if (index >= 0) {
            remove(index);
        }
    }

    public void removeAll() {
        int size = items.size();
        if (size > 0) {
            items.clear();
            fireIntervalRemoved(this, 0, size - 1);
        }
    }

    public void replaceAll(@NotNull List<? extends T> elements) {
        removeAll();
        add(elements);
    }

    public void setElementAt(@NotNull T element, int index) {
        items.set(index, element);
        fireContentsChanged(this, index, index);
    }

    public void exchangeRows(int oldIndex, int newIndex) {
        Collections.swap(items, oldIndex, newIndex);
        fireContentsChanged(this, Math.min(oldIndex, newIndex), Math.max(oldIndex, newIndex));
    }

    public void contentsChanged(@NotNull T element) {
        int index = items.indexOf(element);
        if (index >= 0) {
            fireContentsChanged(this, index, index);
        }
    }

    public boolean contains(T element) {
        return items.contains(element);
    }

    public int getElementIndex(T element) {
        return items.indexOf(element);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @NotNull
    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    @NotNull
    public List<T> toList() {
        return new ArrayList<>(items);
    }
}
