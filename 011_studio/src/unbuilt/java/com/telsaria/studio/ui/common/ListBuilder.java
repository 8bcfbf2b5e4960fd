/*
 * Lays out a two-list picker in a 4x2 grid: captions sit in row 0, and row 1 holds a left table of
 * available values, transfer and remove arrows, a right table of chosen values, and up and down
 * arrows. The chosen values live in items. setItems rebuilds the right table from that list,
 * wrapping each value in a ListItem with its position, so right-table ids are ListItems while
 * left-table ids are the raw values. Listener classes in this package call removeSelected,
 * updateButtons and moveItem on it. In exclusive mode, duplicates are dropped from items and
 * chosen values are kept out of the left table.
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

public abstract class ListBuilder extends GridLayout {

    private final Table leftTable;
    /**
     * Its item ids are ListItem wrappers, so code reading its selection must unwrap them, as
     * extractValues does.
     */
    final Table rightTable;
    private Button  transferButton;
    private Button  removeButton;
    private Button  moveUpButton;
    private Button  moveDownButton;
    /**
     * Chosen values in display order. setItems replaces this field with a fresh list instead of
     * changing the old one.
     */
    List<Object> items = new ArrayList<>();
    /**
     * Read only when setItems and addAvailableItem run, so changing it does not re-filter tables
     * that are already filled.
     */
    private boolean exclusive;

    public ListBuilder(String leftValuesCaption, String rightValuesCaption) {
        setColumns(4);
        setRows(2);
        setMargin(new MarginInfo(true, false, false, false));
        // Row 1, which holds the tables, takes all the height left after the captions.
        setRowExpandRatio(1, 1.0f);

        addComponent(new Label(leftValuesCaption), 0, 0);
        leftTable = new Table();
        ComponentIds.setId(leftTable, "INSTANCE_NAME_LEFT_TABLE");
        configureTable(leftTable);
        leftTable.setStyleName("non-selectable");
        leftTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);

        // Left rows store the value both as their single cell and as their item id, which lets
        // containsId test values directly.
        leftTable.addContainerProperty("LeftValue", Object.class, null);

        leftTable.addValueChangeListener(new LeftTableValueChangeListener(this));
        leftTable.addItemClickListener(new LeftTableItemClickListener(this));

        addComponent(leftTable, 0, 1);

        VerticalLayout leftRightButtonsBox = createTransferButtons();
        addComponent(leftRightButtonsBox, 1, 1);
        setComponentAlignment(leftRightButtonsBox, Alignment.TOP_CENTER);

        addComponent(new Label(rightValuesCaption), 2, 0);
        rightTable = new Table();
        configureTable(rightTable);
        rightTable.setStyleName("non-selectable");
        rightTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);

        rightTable.addContainerProperty("RightValue", Object.class, null);

        rightTable.addValueChangeListener(new RightTableValueChangeListener(this));
        rightTable.addItemClickListener(new RightTableItemClickListener(this));

        addComponent(rightTable, 2, 1);

        VerticalLayout upDownButtonsBox = createOrderButtons();
        addComponent(upDownButtonsBox, 3, 1);
        setComponentAlignment(upDownButtonsBox, Alignment.TOP_CENTER);
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    /**
     * Returns the right table's selected values to the left table (skipping any already present),
     * removes their positions from items, and rebuilds the right table. Example: with items
     * [a,b,c] and a selection at positions 0 and 2, indexes sort to [0,2] and are removed as 2,
     * then 0, which leaves [b].
     */
    final void removeSelected() {
        for (Object item : extractValues((Collection) rightTable.getValue())) {
            if (!leftTable.containsId(item)) {
                leftTable.addItem(new Object[]{item}, item);
            }
        }
        Collection selected = (Collection) rightTable.getValue();
        if (!selected.isEmpty()) {
            List<Integer> indexes = new ArrayList<Integer>();
            for (Object o : selected) {
                indexes.add(indexOf((ListItem) o));
            }
            Collections.sort(indexes);
            // remove from the end so the remaining indexes stay valid
            for (int i = indexes.size()- 1; i >= 0; i--) {
                // The int cast selects remove(int index) rather than remove(Object).
                items.remove((int) indexes.get(i));
            }
        }
        setItems(items);
    }

    /**
     * The left table's selection holds raw values, which are appended to items. In exclusive mode,
     * setItems then removes them from the left table.
     */
    final void addSelected() {
        items.addAll((Collection) leftTable.getValue());
        setItems(items);
    }

    /**
     * The transfer and remove arrows follow each table's selection, not its row count. The move
     * arrows need exactly one selected row. For example, with three items, index 0 enables only
     * down and index 2 enables only up. An index of -1 disables both.
     */
    final void updateButtons() {
        transferButton.setEnabled(!isTableEmpty(leftTable));
        removeButton.setEnabled(!isTableEmpty(rightTable));
        Collection selected = (Collection) rightTable.getValue();
        if (selected != null && selected.size() == 1) {
            int index = indexOf((ListItem) selected.iterator().next());
            moveUpButton.setEnabled(index > 0);
            moveDownButton.setEnabled(index >= 0 && index < items.size() - 1);
        } else {
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
        }
    }

    /**
     * Tests the selection rather than the rows: the result is true when the value is null or is an
     * empty collection.
     */
    private boolean isTableEmpty(Table table) {
        return table.getValue() == null ||
                (table.getValue() instanceof Collection && ((Collection) table.getValue()).isEmpty());
    }

    /**
     * Finds the position of item among the right table's ids by a linear equals scan, returning -1
     * when it is absent.
     */
    private int indexOf(ListItem item) {
        int idx = 0;
        for (Object o : rightTable.getItemIds()) {
            if (o.equals(item))
                return idx;
            idx++;
        }
        return -1;
    }

    protected abstract void onAction(ActionType actionType);

    /**
     * Example in exclusive mode: the input [a,b,a] becomes [a,b], shown as ListItem(a,0) and
     * ListItem(b,1), and a and b are removed from the left table. When exclusive is off,
     * duplicates stay and each copy gets its own index.
     */
    public void setItems(List<?> items) {
        List availableItems = new ArrayList();
        if (exclusive) {
            for (Object item : items) {
                if (!availableItems.contains(item)) {
                    availableItems.add(item);
                }
            }
        } else {
            availableItems.addAll(items);
        }
        // The rows are rebuilt from scratch so that each ListItem's index equals its position in
        // availableItems.
        rightTable.removeAllItems();
        for (int i = 0; i < availableItems.size(); i++) {
            Object id = availableItems.get(i);
            rightTable.addItem(new Object[]{id}, new ListItem(this, id, i));
        }

        if (exclusive) {
            List<Object> toRemove = new ArrayList<>();
            for (Object item : availableItems) {
                if (leftTable.containsId(item)) {
                    toRemove.add(item);
                }
            }
            for (Object item : toRemove) {
                leftTable.removeItem(item);
            }
        }
        this.items = availableItems;
    }

    public List<Object> getItems() {
        // The returned view wraps the current list. After setItems or clearTables replaces that
        // list, a view taken earlier keeps showing the old contents.
        return Collections.unmodifiableList(items);
    }

    /**
     * Skips values already listed on the left. In exclusive mode it also skips values that are
     * already chosen.
     */
    public void addAvailableItem(Object item) {
        if (!leftTable.containsId(item) && (!exclusive || !items.contains(item)))
            leftTable.addItem(new Object[]{item}, item);
    }

    public void clearTables() {
        leftTable.removeAllItems();
        rightTable.removeAllItems();
        items = new ArrayList<>();
    }

    public void selectAll() {
        // Selects every row of the right table. The left table is not touched.
        rightTable.getItemIds().forEach(rightTable::select);
    }

    /**
     * Swaps item with its neighbour in direction, so +1 moves it down and -1 moves it up. Example:
     * with [a,b,c], moving b by -1 gives [b,a,c]. A target outside the list is ignored. Only items
     * changes, and the right table stays as it is until setItems runs.
     */
    final void moveItem(ListItem item, int direction) {
        int index = indexOf(item);
        int newIndex = index + direction;
        if (newIndex < 0 || newIndex > items.size() - 1)
            return;
        items.set(index, items.get(newIndex));
        items.set(newIndex, item.value);
    }

    private VerticalLayout createOrderButtons() {
        VerticalLayout buttons = new VerticalLayout();

        moveUpButton = new StudioButton();
        moveUpButton.setEnabled(false);
        moveUpButton.setIcon(FontAwesome.ARROW_UP);
        moveUpButton.setWidthUndefined();
        moveUpButton.setStyleName("listbuilder-button");
        moveUpButton.addClickListener(new MoveUpButtonClickListener(this));
        buttons.addComponent(moveUpButton);

        moveDownButton = new StudioButton();
        moveDownButton.setEnabled(false);
        moveDownButton.setIcon(FontAwesome.ARROW_DOWN);
        moveDownButton.setWidthUndefined();
        moveDownButton.setStyleName("listbuilder-button");
        moveDownButton.addClickListener(new MoveDownButtonClickListener(this));
        buttons.addComponent(moveDownButton);

        return buttons;
    }

    /**
     * Multi-select makes getValue return a collection, which the casts elsewhere rely on.
     * Immediate mode sends each selection change to the value-change listeners at once. Disabling
     * sorting keeps row order in line with the indexes in items.
     */
    private void configureTable(Table t) {
        t.setSortEnabled(false);
        t.setSelectable(true);
        t.setMultiSelect(true);
        t.setImmediate(true);
        t.setWidth("200px");
        t.setHeight("100%");
    }

    private VerticalLayout createTransferButtons() {
        VerticalLayout buttons = new VerticalLayout();

        transferButton = new StudioButton();
        transferButton.setEnabled(false);
        ComponentIds.setId(transferButton, "INSTANCE_NAME_TRANSFER_BTN");
        transferButton.setIcon(FontAwesome.ARROW_RIGHT);
        transferButton.setWidthUndefined();
        transferButton.setStyleName("listbuilder-button");
        transferButton.addClickListener(new TransferButtonClickListener(this));
        buttons.addComponent(transferButton);

        removeButton = new StudioButton();
        removeButton.setEnabled(false);
        removeButton.setIcon(FontAwesome.ARROW_LEFT);
        removeButton.setWidthUndefined();
        removeButton.setStyleName("listbuilder-button");
        removeButton.addClickListener(new RemoveButtonClickListener(this));
        buttons.addComponent(removeButton);

        return buttons;
    }

    /**
     * Unwraps right-table ids into their values. Any id that is not a ListItem is skipped.
     */
    private Collection<Object> extractValues(Collection<Object> from) {
        Collection<Object> result = new ArrayList<>();
        for (Object obj : from) {
            if (obj instanceof ListItem)
                result.add(((ListItem) obj).value);
        }

        return result;
    }
}
