/*
 * A ComboBox whose choices live in a JGoodies ArrayListModel and whose selection is held in a
 * ValueModel through a ComboBoxAdapter. With the two-argument constructor each selection is
 * written straight to the value model. With the four-argument one it goes into a
 * BufferedValueModel that holds it until the trigger model fires, and the given runnable runs when
 * the popup closes or a key press selects an item. The element methods edit the backing list,
 * which fires list events so the popup follows.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.jgoodies.binding.adapter.ComboBoxAdapter;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.jgoodies.common.collect.ArrayListModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.Nullable;

public class FormComboBox<T> extends ComboBox<T> {
    /**
     * Backing list shared with the ComboBoxAdapter; the element methods below change this list,
     * not the Swing model directly.
     */
    private ArrayListModel<T> listModel;

    @Nullable
    private Runnable triggerCommit;

    public FormComboBox(List<T> items, ValueModel valueModel) {
        super();

        listModel = new ArrayListModel<>(items);
        setModel(new ComboBoxAdapter((javax.swing.ListModel) listModel, valueModel));
    }

    public FormComboBox(List<T> items, ValueModel valueModel, ValueModel triggerChangeValueModel, Runnable commitRunnable) {
        super();

        listModel = new ArrayListModel<>(items);
        this.triggerCommit = commitRunnable;

        BufferedValueModel bufferedValueModel =
                new BufferedValueModel(valueModel, triggerChangeValueModel);

        setModel(new ComboBoxAdapter((javax.swing.ListModel) listModel, bufferedValueModel));

        addPopupMenuListener(new PopupMenuListenerAdapter() {
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                commitRunnable.run();
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getSelectedItem() {
        return (T) dataModel.getSelectedItem();
    }

    public void addElement(T item) {
        // Items equal to one already present are skipped, so adding the same item twice leaves one
        // entry.
        if (!listModel.contains(item)) {
            listModel.add(item);
        }
    }

    public void addElement(int index, T item) {
        if (!listModel.contains(item)) {
            // A duplicate is ignored here too, and its index is then unused; otherwise later
            // entries shift up by one.
            listModel.add(index, item);
        }
    }

    public void addAll(Collection<T> items) {
        items.forEach(this::addElement);
    }

    public boolean removeElement(T item) {
        return listModel.remove(item);
    }

    public void removeAllElements() {
        listModel.clear();
    }

    public boolean retainAll(Collection<T> items) {
        return listModel.retainAll(items);
    }

    public boolean containsElement(T item) {
        return listModel.contains(item);
    }

    public List<T> getElements() {
        // Returns a copy, so changes to it do not reach the combo.
        return new ArrayList<>(listModel);
    }

    @Override
    public boolean selectWithKeyChar(char keyChar) {
        boolean changed = super.selectWithKeyChar(keyChar);
        // Commits only when the superclass reports that a matching item was selected.
        if (changed && triggerCommit != null) {
            triggerCommit.run();
        }

        return changed;
    }
}
