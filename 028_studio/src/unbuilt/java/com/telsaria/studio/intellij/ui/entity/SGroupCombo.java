/*
 * A combo box that keeps its entries grouped by a key computed by groupProvider. Each bulk or
 * single add pulls the current non-separator values back out of the model, passes them through
 * sortItems, groups them and refills the model, heading each group with a SeparatorListItem when
 * shouldGroup is set. Values are wrapped in ListItem so that separators and real entries share one
 * model, and the custom model refuses to select separator rows. Selection is carried across each
 * rebuild by value identity.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SGroupCombo<T> extends ComboBox<SGroupCombo.ListItem<T>> {

    private final Function<T, String> groupProvider;
    protected boolean shouldGroup = true;

    public SGroupCombo(Function<T, String> groupProvider) {
        super(new ComboBoxModel());
        this.groupProvider = groupProvider;
        setRenderer(new ListCellRenderer(this));
    }

    public void setItems(@NotNull List<T> items) {
        clear();
        // Items are added without an update so the list is rebuilt once rather than once per item;
        // the earlier clear means the old entries are dropped, not merged.
        items.forEach(item -> addElement(item, false));
        updateList();
        // While grouping, index 0 holds the first group's separator, so index 1 is the first real
        // item. A separator row at the chosen index is passed over.
        if (!items.isEmpty()) {
            int index = shouldGroup ? 1 : 0;
            while (getItemAt(index).isSeparator())
                index++;
            setSelectedIndex(index);
        }

    }

    protected void addElement(T item, boolean update) {
        ((ComboBoxModel) getModel()).addElement(new ListItem<>(item));
        if (update)
            updateList();
    }

    public void addElements(Collection<T> items) {
        for (T item : items) {
            addElement(item, false);
        }
        updateList();
    }

    public void addElement(T item) {
        addElement(item, true);
    }

    // Rebuilds the model: items grouped by groupProvider, each group optionally headed by a separator.
    protected void updateList() {
        // The LinkedHashMap keeps groups in the order their first item appears after sorting, and
        // items keep their order inside a group: a(X), b(Y), c(X) gives X:[a, c] then Y:[b]. A
        // null group key makes groupingBy throw NullPointerException.
        Map<String, List<T>> groups = StreamEx.of(sortItems(getAllItems()))
                .collect(Collectors.groupingBy(groupProvider::fun, LinkedHashMap::new, Collectors.toList()));
        // The selection is read before clear, because removeAllElements also empties the model's
        // selection.
        ListItem<T> selected = (ListItem<T>) getSelectedItem();
        clear();

        for (Map.Entry<String, List<T>> entry : groups.entrySet()) {
            if (shouldGroup)
                addItem(new SeparatorListItem(entry.getKey()));
            for (T value : entry.getValue()) {
                addItem(new ListItem<>(value));
            }
        }
        // The rows are new ListItem objects, so the old selection is found again through its
        // wrapped value.
        if (selected != null && !selected.isSeparator())
            selectItem(selected.getValue());
    }

    protected void clear() {
        ((DefaultComboBoxModel) getModel()).removeAllElements();
    }

    /**
     * Values are read straight from the model, skipping separators, so the result is the last
     * rebuild plus any items appended since.
     */
    protected List<T> getAllItems() {
        List<T> items = new ArrayList<>();
        for (int i = 0; i < getModel().getSize(); i++) {
            ListItem item = getModel().getElementAt(i);
            if (!item.isSeparator())
                items.add((T) item.value);
        }

        return items;
    }

    /**
     * The default keeps insertion order; subclasses can override this to order items before they
     * are grouped.
     */
    protected List<T> sortItems(List<T> items) {
        return items;
    }

    @Nullable
    public T getSelectedObject() {
        // The result is null when nothing is selected, for example after clear.
        ListItem<T> item = (ListItem<T>) super.getSelectedItem();
        return item != null ? item.getValue() : null;
    }

    public void selectItem(@Nullable T value) {
        for (int i = 0; i < getItemCount(); i++) {
            // Values are compared by identity, so an equal but distinct object does not match;
            // with no match the selection is left unchanged.
            if (getItemAt(i).getValue() == value) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    public ListItem getItem(T value) {
        // A null value, or no match, gives null; the first matching row wins.
        if (value != null){
            for (int i = 0; i < getItemCount(); i++) {
                if (getItemAt(i).getValue() == value) {
                    return getItemAt(i);
                }
            }
        }
        return null;
    }

    protected String getCellText(T value, int index) {
        return value.toString();
    }

    public static class ListItem<T> {
        @Nullable
        final T value;

        public ListItem(@Nullable T value) {
            this.value = value;
        }

        @NotNull
        public String getPresentableText() {
            return value != null ? value.toString() : "";
        }

        public boolean isSeparator() {
            return false;
        }


        @Nullable
        public T getValue() {
            return value;
        }


        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    // Separators cannot be selected.
    static class ComboBoxModel extends DefaultComboBoxModel {
        @Override
        public void setSelectedItem(Object item) {
            // A separator is ignored silently, so the previous selection stays in place.
            if (item instanceof ListItem && ((ListItem) item).isSeparator()) {
                return;
            }
            super.setSelectedItem(item);
        }
    }
}
