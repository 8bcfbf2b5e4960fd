/*
 * A two-table list picker. The left table holds available items, keyed by the raw value. The right
 * table shows the chosen list, with each row keyed by an Item that pairs a value with its
 * position, so one value can appear several times. The list in value is the source of truth:
 * setValue rebuilds the right table from it and, in single mode, drops duplicates and removes
 * chosen values from the left table. Transfer, remove and move edit value, updateButtons enables
 * the arrow buttons from the current selections, and fireChange hands the change kind to the
 * subclass's valueChange.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class ListBuilder extends GridLayout {
    public enum ChangeType {
        TRANSFER,
        REMOVE,
        UP,
        DOWN
    }

    private final Table leftTable;
    final Table rightTable;
    private Button transferButton;
    private Button removeButton;
    private Button upButton;
    private Button downButton;

    /**
     * Entry i corresponds to the right-table row whose Item has idx i, because setValue numbers
     * the rows in list order.
     */
    List<Object> value = new ArrayList<>();
    private boolean singleMode;

    public ListBuilder(String leftCaption, String rightCaption) {
        // Column 0 holds the left table, 1 the transfer buttons, 2 the right table and 3 the sort
        // buttons; row 0 holds the captions and row 1 the tables, which get all extra height
        // through the expand ratio.
        setColumns(4);
        setRows(2);
        setMargin(new MarginInfo(true, false, false, false));
        setRowExpandRatio(1, 1f);

        addComponent(new Label(leftCaption), 0, 0);

        leftTable = new Table();
        DebugIdHelper.setDebugId(leftTable, "INSTANCE_NAME_LEFT_TABLE");
        initTable(leftTable);
        leftTable.setStyleName("non-selectable");
        leftTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        leftTable.addContainerProperty("LeftValue", Object.class, null);
        leftTable.addValueChangeListener(new LeftTableValueChangeListener(this));
        leftTable.addItemClickListener(new LeftTableItemClickListener(this));
        addComponent(leftTable, 0, 1);

        VerticalLayout transferButtons = createTransferButtons();
        addComponent(transferButtons, 1, 1);
        setComponentAlignment(transferButtons, Alignment.TOP_CENTER);

        addComponent(new Label(rightCaption), 2, 0);

        rightTable = new Table();
        initTable(rightTable);
        rightTable.setStyleName("non-selectable");
        rightTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        rightTable.addContainerProperty("RightValue", Object.class, null);
        rightTable.addValueChangeListener(new RightTableValueChangeListener(this));
        rightTable.addItemClickListener(new RightTableItemClickListener(this));
        addComponent(rightTable, 2, 1);

        VerticalLayout sortButtons = createSortButtons();
        addComponent(sortButtons, 3, 1);
        setComponentAlignment(sortButtons, Alignment.TOP_CENTER);
    }

    public void setSingleMode(boolean singleMode) {
        this.singleMode = singleMode;
    }

    /**
     * The selected right rows go back to the left table and are then removed from value by
     * position. For example, with value [a, b, a] and rows (a,0) and (a,2) selected, the indexes
     * [0, 2] are removed from 2 down to 0, leaving [b].
     */
    private void removeItems() {
        // Return the selected values of the right table to the left one
        Collection<Object> rightTableValue = convertToValue((Collection<Object>) rightTable.getValue());
        for (Object itemId : rightTableValue) {
            // The containsId check keeps the left table free of duplicates when the same value was
            // chosen at several positions.
            if (!leftTable.containsId(itemId)) {
                leftTable.addItem(new Object[]{itemId}, itemId);
            }
        }

        Collection items = (Collection) rightTable.getValue();
        if (!items.isEmpty()) {
            List<Integer> indexesToRemove = new ArrayList<>();
            for (Object item : items) {
                indexesToRemove.add(getIndexValue((Item) item));
            }
            // Removing from the highest index down keeps the lower indexes valid; removing 0 first
            // would shift the later entries.
            Collections.sort(indexesToRemove);
            for (int i = indexesToRemove.size() - 1; i >= 0; i--) {
                // intValue() selects List.remove(int), which removes by position, rather than
                // remove(Object).
                value.remove(indexesToRemove.get(i).intValue());
            }
        }
        setValue(value);
    }

    private void transferItems() {
        // The left table's ids are the raw values, so the selected values are appended as they
        // are; setValue then deduplicates and prunes the left table when single mode is on.
        value.addAll((Collection<Object>) leftTable.getValue());
        setValue(value);
    }

    void updateButtons() {
        transferButton.setEnabled(!selectionIsEmpty(leftTable));
        removeButton.setEnabled(!selectionIsEmpty(rightTable));
        Collection rightTableSelection = (Collection) rightTable.getValue();
        // Up and down are enabled only for exactly one selected row. For example, with three
        // entries, idx 0 enables only down and idx 2 enables only up, since 2 < 3 - 1 is false.
        if (rightTableSelection != null && rightTableSelection.size() == 1) {
            Item selectedItem = (Item) rightTableSelection.iterator().next();
            int idx = getIndexValue(selectedItem);
            upButton.setEnabled(idx > 0);
            downButton.setEnabled(idx >= 0 && idx < value.size() - 1);
        } else {
            upButton.setEnabled(false);
            downButton.setEnabled(false);
        }

    }

    /**
     * A null value and an empty selection collection both count as no selection.
     */
    private boolean selectionIsEmpty(Table table) {
        return (table.getValue() == null) ||
                ((table.getValue() instanceof Collection) && ((Collection) table.getValue()).isEmpty());
    }

    /**
     * Scans the right table's ids in container order and returns the position of the id equal to
     * itemId, or -1 if there is none. Equality is Item.equals, so both the value and idx must
     * match.
     */
    private int getIndexValue(Item itemId) {
        Collection rightTableValue = rightTable.getItemIds();
        Iterator it = rightTableValue.iterator();
        int i = 0;
        while (it.hasNext()) {
            if (it.next().equals(itemId)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    protected abstract void valueChange(ChangeType changeType);

    /**
     * In single mode only the first occurrence of each value is kept, so [x, y, x] becomes [x, y].
     * The right table is then rebuilt with a fresh Item per position. The new list becomes value,
     * so the caller's list is not kept.
     */
    public void setValue(List<?> value) {
        List<Object> toAdd = new ArrayList<>();
        if (singleMode) {
            for (Object itemId : value)
                if (!toAdd.contains(itemId))
                    toAdd.add(itemId);
        } else
            toAdd.addAll(value);
        rightTable.removeAllItems();
        for (int i = 0; i < toAdd.size(); ++i) {
            Object item = toAdd.get(i);
            rightTable.addItem(new Object[]{item}, new Item(item, i));
        }
        // In single mode each chosen value is taken out of the left table, so no value is shown on
        // both sides.
        if (singleMode) {
            List<Object> toRemove = new ArrayList<>();
            for (Object o : toAdd) {
                if (leftTable.containsId(o)) {
                    toRemove.add(o);
                }
            }
            for (Object o : toRemove) {
                leftTable.removeItem(o);
            }
        }
        this.value = toAdd;
    }

    /**
     * Returns a read-only view; changes go through setValue or the button actions.
     */
    public List<Object> getValue() {
        return Collections.unmodifiableList(value);
    }

    public void addItem(Object item) {
        // Values already in the left table are ignored, and in single mode so are values already
        // chosen.
        if (leftTable.containsId(item) || (singleMode && value.contains(item)))
            return;
        leftTable.addItem(new Object[]{item}, item);
    }

    public void removeAllItems() {
        leftTable.removeAllItems();
        rightTable.removeAllItems();
        // Resets value along with both tables so the chosen list and the right table stay in step.
        value = new ArrayList<>();
    }

    public void selectAllSelected() {
        rightTable.getItemIds().forEach(rightTable::select);
    }

    /**
     * Swaps the entry at the item's position with its neighbour at prevIdx + offset and ignores
     * moves past either end. For example, with [a, b, c], item (b,1) and offset -1, value becomes
     * [b, a, c]. Only value changes; the right table shows the new order after setValue runs
     * again.
     */
    void moveItem(Item item, int offset) {
        int prevIdx = getIndexValue(item);
        int newIdx = prevIdx + offset;
        if (newIdx < 0 || newIdx > (value.size() - 1)) {
            return;
        }
        value.set(prevIdx, value.get(newIdx));
        value.set(newIdx, item.value);
    }

    /**
     * Row id for the right table. Equality covers both the value and idx, so the same value at two
     * positions gives two distinct rows, and hashCode uses the same two fields.
     */
    class Item {
        public Object value;
        private int idx;

        private Item(Object value, int idx) {
            this.value = value;
            this.idx = idx;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Item item = (Item) o;

            if (idx != item.idx) return false;
            if (value != null ? !value.equals(item.value) : item.value != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = value != null ? value.hashCode() : 0;
            result = 31 * result + idx;
            return result;
        }
    }

    private VerticalLayout createSortButtons() {
        VerticalLayout layout = new VerticalLayout();

        upButton = new StudioButton();
        upButton.setEnabled(false);
        upButton.setIcon(FontAwesome.ARROW_UP);
        upButton.setWidthUndefined();
        upButton.setStyleName("listbuilder-button");
        upButton.addClickListener(new MoveUpClickListener(this));
        layout.addComponent(upButton);

        downButton = new StudioButton();
        downButton.setEnabled(false);
        downButton.setIcon(FontAwesome.ARROW_DOWN);
        downButton.setWidthUndefined();
        downButton.setStyleName("listbuilder-button");
        downButton.addClickListener(new MoveDownClickListener(this));
        layout.addComponent(downButton);

        return layout;
    }

    private void initTable(Table table) {
        // With sorting off, row order stays the insertion order that the position lookups depend
        // on.
        table.setSortEnabled(false);
        // Both tables allow multiple selection, so their getValue returns a collection of ids,
        // which the selection code casts to Collection.
        table.setSelectable(true);
        table.setMultiSelect(true);
        table.setImmediate(true);
        table.setWidth("200px");
        table.setHeight("100%");
    }

    private VerticalLayout createTransferButtons() {
        VerticalLayout layout = new VerticalLayout();

        transferButton = new StudioButton();
        transferButton.setEnabled(false);
        DebugIdHelper.setDebugId(transferButton, "INSTANCE_NAME_TRANSFER_BTN");
        transferButton.setIcon(FontAwesome.ARROW_RIGHT);
        transferButton.setWidthUndefined();
        transferButton.setStyleName("listbuilder-button");
        transferButton.addClickListener(new TransferClickListener(this));
        layout.addComponent(transferButton);

        removeButton = new StudioButton();
        removeButton.setEnabled(false);
        removeButton.setIcon(FontAwesome.ARROW_LEFT);
        removeButton.setWidthUndefined();
        removeButton.setStyleName("listbuilder-button");
        removeButton.addClickListener(new RemoveClickListener(this));
        layout.addComponent(removeButton);

        return layout;
    }

    /**
     * Takes the value out of each Item id and skips any id that is not an Item.
     */
    private Collection<Object> convertToValue(Collection<Object> items) {
        Collection result = new ArrayList();
        for (Object item : items) {
            if (item instanceof Item)
                result.add(((Item) item).value);
        }
        return result;
    }

    /**
     * Package-level entry points that forward to the private transfer and remove logic and to the
     * abstract valueChange.
     */
    void transferSelected() {
        transferItems();
    }

    void removeSelected() {
        removeItems();
    }

    void fireChange(ChangeType changeType) {
        valueChange(changeType);
    }
}
