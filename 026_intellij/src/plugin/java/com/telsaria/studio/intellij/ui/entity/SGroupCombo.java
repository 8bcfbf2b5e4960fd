/*
 * Combo box that shows its values in groups, each headed by a title row that cannot be selected
 * when grouping is on, with an optional empty row first. Every model row wraps a value in a
 * ListItem. Adding items collects the current values, passes them through the overridable
 * sortItems and groups them by the key groupProvider returns, in first-seen order. It then
 * rebuilds the whole model and restores the selection. setSelectedItem refuses title rows, and the
 * nested renderer draws them as StudioTitledSeparator while plain rows show getCellText.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.JBColor;
import com.intellij.util.Function;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.MutableComboBoxModel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SGroupCombo<T> extends ComboBox<SGroupCombo.ListItem<T>> {
    private final Function<T, String> groupProvider;
    /**
     * When true, row 0 holds a ListItem with a null value, letting the user choose nothing.
     */
    private boolean nullSelectionAllowed;
    /**
     * Protected so subclasses can switch off title rows; values still stay together by group.
     */
    protected boolean shouldGroup = true;

    public SGroupCombo(Function<T, String> groupProvider) {
        this(groupProvider, true);
    }

    public SGroupCombo(Function<T, String> groupProvider, boolean nullSelectionAllowed) {
        this.groupProvider = groupProvider;
        this.nullSelectionAllowed = nullSelectionAllowed;
        setRenderer(new ListCellRenderer(this));
    }

    public void setItems(@NotNull List<T> items) {
        // Captured before clear, which empties the model and its selection, and restored
        // afterwards by value.
        ListItem<T> selectedItem = (ListItem<T>) getSelectedItem();
        clear();
        items.forEach(o -> addElement(o, false));
        updateList();
        if (selectedItem != null) {
            selectItem(selectedItem.getValue());
        } else {
            // With no previous selection and several items, index 1 is chosen so the first row is
            // skipped. If that row is a separator, the next row is chosen instead.
            if (!items.isEmpty()) {
                int index = items.size() > 1 ? 1 : 0;
                // Indexes count model rows, not items: with a null row and grouping on, rows read
                // [empty, title A, a1, ...], so index 1 is the title and a1 at index 2 is
                // selected.
                while (getItemAt(index).isSeparator())
                    index++;
                setSelectedIndex(index);
            }
        }
    }

    /**
     * Passing false defers the rebuild, so a batch such as addElements or setItems triggers
     * updateList only once.
     */
    protected void addElement(T element, boolean update) {
        ((MutableComboBoxModel) getModel()).addElement(new ListItem<>(element));
        if (update) {
            updateList();
        }
    }

    public void addElements(Collection<T> elements) {
        for (T e : elements) {
            addElement(e, false);
        }
        updateList();
    }

    public void addElement(T element) {
        addElement(element, true);
    }

    protected void updateList() {
        // Values are read back from the current rows, so old titles and the null row are dropped
        // before regrouping and never duplicated.
        List<T> items = sortItems(getAllItems());
        Map<String, List<T>> group = StreamEx.of(items)
                .collect(Collectors.groupingBy(groupProvider::fun, LinkedHashMap::new, Collectors.toList()));
        // Read before clear, which resets the selection.
        ListItem<T> selected = (ListItem<T>) getSelectedItem();

        clear();

        //add null element
        if (nullSelectionAllowed) {
            addItem(new ListItem<>(null));
        }

        //add groups
        for (Map.Entry<String, List<T>> ent : group.entrySet()) {
            if (shouldGroup)
                addItem(new SeparatorListItem(ent.getKey()));
            for (T e : ent.getValue()) {
                addItem(new ListItem<>(e));
            }
        }
        if (selected != null && !selected.isSeparator())
            selectItem(selected.getValue());
    }

    protected void clear() {
        DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
        model.removeAllElements();
    }

    protected List<T> getAllItems() {
        List<T> result = new ArrayList<>();
        for (int i = 0; i < getModel().getSize(); i++) {
            ListItem<T> element = (ListItem<T>) getModel().getElementAt(i);
            // The null row is recognised only at index 0 with a null value, matching where
            // updateList places it.
            if (!element.isSeparator() && !(nullSelectionAllowed && i == 0 && element.getValue() == null)) {
                result.add(element.getValue());
            }
        }
        return result;
    }

    /**
     * Hook for subclasses; the base keeps insertion order, and whatever list is returned is what
     * gets grouped.
     */
    protected List<T> sortItems(List<T> items) {
        return items;
    }

    @Nullable
    public T getSelectedObject() {
        ListItem<T> item = (ListItem<T>) super.getSelectedItem();
        return item != null ? item.getValue() : null;
    }

    @Override
    public void setSelectedItem(Object anObject) {
        // Title rows and other invalid items are ignored without error, so the previous selection
        // stays.
        if (anObject instanceof ListItem) {
            ListItem item = (ListItem) anObject;
            if (!item.isValid() || item.isSeparator())
                return;
        }
        super.setSelectedItem(anObject);
    }

    public void selectItem(@Nullable T object) {
        // For null the selection is cleared first and the loop still runs: the null row at index 0
        // equals null and is selected if present; a title row, whose value is also null, may match
        // instead, and setSelectedItem then refuses it, leaving nothing selected.
        if (object == null)
            setSelectedIndex(-1);
        for (int i = 0; i < getItemCount(); i++) {
            ListItem<T> item = getItemAt(i);
            if (Objects.equals(item.getValue(), object)) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Returns the row wrapping an equal value, skipping title rows; a null or absent value gives
     * null.
     */
    public ListItem<T> getItem(T object) {
        if (object != null) {
            for (int i = 0; i < getItemCount(); i++) {
                ListItem<T> item = getItemAt(i);
                if (item.isValid() && Objects.equals(item.getValue(), object)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Overridable row label; the renderer calls it only for non-null values, so the null row shows
     * blank.
     */
    protected String getCellText(T value, int index) {
        return value.toString();
    }

    public static class ListCellRenderer extends ColoredListCellRenderer<ListItem> {
        final SGroupCombo combo;

        protected ListCellRenderer(SGroupCombo combo) {
            this.combo = combo;
        }

        @Override
        public Component getListCellRendererComponent(JList list, ListItem value, int index, boolean selected, boolean hasFocus) {
            final Component component;
            if (value != null && value.isSeparator()) {
                // A title row is drawn by a new separator component rather than as list text.
                component = new StudioTitledSeparator(value.getPresentableText());
            } else {
                component = super.getListCellRendererComponent(list, value, index, selected, hasFocus);
                // Unselected rows get white, matching the white separator panels.
                if (!selected)
                    component.setBackground(JBColor.WHITE);
            }
            return component;
        }

        @Override
        protected void customizeCellRenderer(@NotNull JList list, ListItem value, int index, boolean selected, boolean hasFocus) {
            if (value != null) {
                if (value.getValue() != null) {
                    append(combo.getCellText(value.getValue(), index));
                }
            }
        }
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

        /**
         * SeparatorListItem overrides this to true; isValid, getAllItems and setSelectedItem use
         * it to tell title rows apart.
         */
        public boolean isSeparator() {
            return false;
        }

        /**
         * A row that can be selected as a value; separators cannot.
         */
        public boolean isValid() {
            return !isSeparator();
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

    /**
     * A group's title row: drawn as a titled separator and never selected as a value.
     */
    public static class SeparatorListItem<T> extends ListItem<T> {
        private final String title;

        public SeparatorListItem(String title) {
            // The value is null, so lookups that compare values against null can also meet title
            // rows.
            super(null);
            this.title = title;
        }

        @NotNull
        @Override
        public String getPresentableText() {
            return title;
        }

        @Override
        public boolean isSeparator() {
            return true;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
