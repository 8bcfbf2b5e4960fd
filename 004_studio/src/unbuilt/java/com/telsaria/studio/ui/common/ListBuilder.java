/*
 * Two-table picker laid out on a four-column grid: a pool table on the left, transfer buttons, a
 * chosen-list table on the right and reorder buttons. The items list holds the right side in
 * display order, and moves to either side end in setItems, which rebuilds the right table from it
 * with each row keyed by an IndexedValue holding the item and its position. With uniqueItems on,
 * duplicates are dropped and chosen items leave the pool. Selection, click and button listeners
 * call back into the package-visible methods here.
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
import java.util.List;

/**
 * Generic list builder component;
 * it has a left "pool" table where all items are stored, the right one - for
 * items pushed to the list
 *
 *
 */
public abstract class ListBuilder extends GridLayout {

    private final Table leftTable;
    final Table rightTable;

    private Button moveRightButton;
    private Button moveLeftButton;
    private Button moveUpButton;
    private Button moveDownButton;

    /**
     * The chosen items in display order; setItems replaces this list rather than changing it in
     * place.
     */
    List<Object> items = new ArrayList<>();
    private boolean uniqueItems;

    public ListBuilder(String sourceLabel, String targetLabel) {
        super();

        // Row 0 holds the two labels and row 1 the tables and button columns; only row 1 grows in
        // height.
        setColumns(4);
        setRows(2);

        setMargin(new MarginInfo(true, false, false, false));
        setRowExpandRatio(1, 1.0f);

        //left table
        addComponent(new Label(sourceLabel), 0, 0);

        leftTable = new Table();
        ComponentIds.setId(leftTable, "INSTANCE_NAME_LEFT_TABLE");

        configureTable(leftTable);

        //to make entire row clickable
        leftTable.setStyleName("non-selectable");
        leftTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);

        leftTable.addContainerProperty("LeftValue", Object.class, null);
        leftTable.addValueChangeListener(new ItemSelectionRefresher(this));
        leftTable.addItemClickListener(new TransferClickListener(this));

        addComponent(leftTable, 0, 1);

        //center buttons
        VerticalLayout centerButtons = buildTransferButtons();
        addComponent(centerButtons, 1, 1);
        this.setComponentAlignment(centerButtons, Alignment.TOP_CENTER);

        //right table
        addComponent(new Label(targetLabel), 2, 0);

        this.rightTable = new Table();
        configureTable(rightTable);

        //to make entire row clickable
        rightTable.setStyleName("non-selectable");
        rightTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);

        rightTable.addContainerProperty("RightValue", Object.class, null);
        rightTable.addValueChangeListener(new ValueChangeRefresher(this));
        rightTable.addItemClickListener(new RemoveClickListener(this));

        addComponent(rightTable, 2, 1);

        //right buttons
        VerticalLayout rightButtons = buildReorderButtons();
        addComponent(rightButtons, 3, 1);
        this.setComponentAlignment(rightButtons, Alignment.TOP_CENTER);
    }

    public void setUniqueItems(boolean uniqueItems) {
        this.uniqueItems = uniqueItems;
    }

    /**
     * Returns the selected right-side items to the pool, then drops them from the list; selected
     * rows are IndexedValue wrappers, so they are unwrapped for the pool, whose ids are the raw
     * items.
     */
    final void moveSelectedToLeft() {
        Collection<Object> selectedItems = unwrapValues((Collection<Object>) rightTable.getValue());

        //avoid inserting duplicates to the left table
        for (Object itemId : selectedItems) {
            // Skips items already in the pool, which happens when uniqueItems is off and the item
            // was never removed from it.
            if (!leftTable.containsId(itemId))
                leftTable.addItem(new Object[]{itemId}, itemId);
        }

        Collection<IndexedValue> rightTableSelected = (Collection<IndexedValue>) rightTable.getValue();

        if (!rightTableSelected.isEmpty()) {
            //build sorted indices
            List<Integer> indices = new ArrayList<>();
            for (IndexedValue value : rightTableSelected) {
                int index = indexOfItem(value);
                indices.add(index);
            }
            // Removal runs from the highest index down so earlier removals don't shift later ones:
            // with positions 1 and 3 selected in [a,b,c,d], removing 3 then 1 leaves [a,c], while
            // removing 1 first would leave [a,c,d] and index 3 would be out of range.
            Collections.sort(indices);
            for (int i = indices.size() - 1; i >= 0; i--) {
                // intValue selects List.remove(int index); passing the Integer would call
                // remove(Object) and look for an equal element instead.
                items.remove(indices.get(i).intValue());
            }
        }

        setItems(items);
    }

    /**
     * Appends the pool selection to the list; setItems then drops duplicates and removes those
     * items from the pool when uniqueItems is on.
     */
    final void moveSelectedToRight() {
        Collection<Object> selectedItems = (Collection<Object>) leftTable.getValue();

        items.addAll(selectedItems);

        setItems(items);
    }

    /**
     * Transfer buttons follow whether each table has a selection; reordering needs exactly one
     * right-side selection. With three items, index 0 enables only down, index 2 only up, and an
     * unfound item (-1) neither.
     */
    final void updateButtonStates() {
        moveRightButton.setEnabled(!hasNoSelection(leftTable));
        moveLeftButton.setEnabled(!hasNoSelection(rightTable));

        Collection<IndexedValue> rightTableSelected = (Collection<IndexedValue>) rightTable.getValue();
        if (rightTableSelected != null && rightTableSelected.size() == 1) {
            int index = indexOfItem(rightTableSelected.iterator().next());

            moveUpButton.setEnabled(index > 0);
            moveDownButton.setEnabled(index >= 0 && index < (items.size() - 1));
        } else {
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
        }
    }

    /**
     * Multi-select tables report their selection as a collection, so an empty collection counts as
     * no selection as well as null.
     */
    @SuppressWarnings("unchecked")
    private boolean hasNoSelection(Table table) {
        return table.getValue() == null || (table.getValue() instanceof Collection
                && ((Collection<Object>) table.getValue()).isEmpty());
    }

    /**
     * Finds a right-table row's position by walking the item ids in order and comparing with
     * equals, returning -1 when absent; the count matches list positions because setItems adds
     * rows in list order.
     */
    private int indexOfItem(IndexedValue value) {
        Collection<?> itemIds = rightTable.getItemIds();

        int i = 0;
        for (Object itemId : itemIds) {
            if (itemId.equals(value)) {
                return i;
            }

            i++;
        }
        return -1;
    }

    protected abstract void onItemsChanged(ItemAction action);

    /**
     * Rebuilds the right table from a copy of the given list, so passing the current items list is
     * fine. With uniqueItems on, [a,b,a] becomes [a,b], rows are keyed by IndexedValue for a at 0
     * and b at 1, and a and b leave the pool.
     */
    public void setItems(List<?> items) {
        //a fresh list is built; duplicates are dropped when items must be unique
        List<Object> newItems = new ArrayList<>();
        if (uniqueItems) {
            for (Object item : items) {
                if (!newItems.contains(item))
                    newItems.add(item);
            }
        } else {
            newItems.addAll(items);
        }

        rightTable.removeAllItems();
        for (int i = 0; i < newItems.size(); i++) {
            Object item = newItems.get(i);
            rightTable.addItem(new Object[]{item}, new IndexedValue(this, item, i));
        }

        if (uniqueItems) {
            List<Object> toRemove = new ArrayList<>();
            for (Object newItem : newItems) {
                if (leftTable.containsId(newItem)) {
                    toRemove.add(newItem);
                }
            }

            for (Object removeItem : toRemove) {
                leftTable.removeItem(removeItem);
            }
        }

        this.items = newItems;
    }

    /**
     * Read-only view of the current list; it does not follow later setItems calls, which swap in a
     * new list.
     */
    public List<Object> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Adds to the pool unless it is already there or, with uniqueItems on, already chosen.
     */
    public void addItem(Object value) {
        if (!leftTable.containsId(value) && (!uniqueItems || !items.contains(value))) {
            leftTable.addItem(new Object[]{value}, value);
        }
    }

    public void clear() {
        leftTable.removeAllItems();
        rightTable.removeAllItems();
        items.clear();
    }

    /**
     * Swaps the item with its neighbour at index plus direction, ignoring targets outside the
     * list; for [a,b,c], moving b by -1 gives [b,a,c]. Only the list changes here.
     */
    final void moveItem(IndexedValue value, int direction) {
        int itemIndex = indexOfItem(value);

        int targetIndex = itemIndex + direction;
        if (targetIndex < 0 || targetIndex > (items.size() - 1))
            return;

        items.set(itemIndex, items.get(targetIndex));
        items.set(targetIndex, value.value);
    }

    private VerticalLayout buildReorderButtons() {
        VerticalLayout buttonsLayout = new VerticalLayout();

        this.moveUpButton = new StudioButton();
        moveUpButton.setEnabled(false);
        moveUpButton.setIcon(FontAwesome.ARROW_UP);
        moveUpButton.setWidthUndefined();
        moveUpButton.setStyleName("listbuilder-button");
        moveUpButton.addClickListener(new MoveUpButtonListener(this));

        buttonsLayout.addComponent(moveUpButton);

        this.moveDownButton = new StudioButton();
        moveDownButton.setEnabled(false);
        moveDownButton.setIcon(FontAwesome.ARROW_DOWN);
        moveDownButton.setWidthUndefined();
        moveDownButton.setStyleName("listbuilder-button");
        moveDownButton.addClickListener(new MoveDownButtonListener(this));

        buttonsLayout.addComponent(moveDownButton);

        return buttonsLayout;
    }

    private void configureTable(Table table) {
        table.setSortEnabled(false);

        table.setSelectable(true);
        table.setMultiSelect(true);
        table.setImmediate(true);
        table.setWidth("200px");
        table.setHeight("300px");
    }

    private VerticalLayout buildTransferButtons() {
        VerticalLayout buttonsLayout = new VerticalLayout();

        this.moveRightButton = new StudioButton();
        moveRightButton.setEnabled(false);
        ComponentIds.setId(moveRightButton, "INSTANCE_NAME_TRANSFER_BTN");
        moveRightButton.setIcon(FontAwesome.ARROW_RIGHT);
        moveRightButton.setWidthUndefined();
        moveRightButton.setStyleName("listbuilder-button");
        moveRightButton.addClickListener(new CreateDatabaseClickListener(this));

        buttonsLayout.addComponent(moveRightButton);

        this.moveLeftButton = new StudioButton();
        moveLeftButton.setEnabled(false);
        moveLeftButton.setIcon(FontAwesome.ARROW_LEFT);
        moveLeftButton.setWidthUndefined();
        moveLeftButton.setStyleName("listbuilder-button");
        moveLeftButton.addClickListener(new UpdateDatabaseClickListener(this));

        buttonsLayout.addComponent(moveLeftButton);

        return buttonsLayout;
    }

    /**
     * Keeps only IndexedValue entries and returns their wrapped items; anything else in the
     * selection is dropped.
     */
    private Collection<Object> unwrapValues(Collection<Object> items) {
        Collection<Object> unwrapped = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof IndexedValue) {
                unwrapped.add(((IndexedValue) item).value);
            }
        }
        return unwrapped;
    }
}
