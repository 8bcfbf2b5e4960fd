/*
 * Builds the per-row actions cell for an editable Vaadin table whose container supports
 * reordering: up and down buttons that move the row by one position, and a remove button. Which
 * buttons appear comes from the action names given to the constructor; the no-argument constructor
 * enables all three. The row's ValueModel, stored in the "_ITEM_" property, decides whether the
 * buttons are enabled. Removal goes through removeItem, which also keeps a sensible row selected.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.google.common.collect.Sets;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.util.ReorderableContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;

import java.util.Objects;
import java.util.Set;

public class ActionsColumnGenerator implements Table.ColumnGenerator{
    public static final String REMOVE = "Remove";
    public static final String UP = "Up";
    public static final String DOWN = "Down";

    /**
     * Names of the buttons to show, matched against REMOVE, UP and DOWN; unknown names are ignored
     * and duplicates collapse in the set.
     */
    private Set<String> actions;

    public ActionsColumnGenerator(String... actionNames) {
        this.actions = Sets.newHashSet(actionNames);
    }

    public ActionsColumnGenerator() {
        this(REMOVE, UP, DOWN);
    }


    @Override
    public Component generateCell(final Table source, final Object itemId, Object columnId) {
        // The cast requires every table using this generator to be backed by a
        // ReorderableContainer; otherwise cell generation fails with a ClassCastException.
        final ReorderableContainer containerDataSource = (ReorderableContainer) source.getContainerDataSource();

        HorizontalLayout hl = new HorizontalLayout();
        hl.setStyleName("action-column-layout");
        hl.setSpacing(true);

        // All three buttons are created even when not shown, so the enable logic at the end can
        // address each of them without null checks.
        final Button btnUp = new StudioButton();
        if (actions.contains(UP)) {
            // A negative tab index keeps the button out of keyboard tab order, so tabbing moves
            // between the editable cells.
            btnUp.setTabIndex(-2);
            btnUp.setIcon(FontAwesome.ARROW_UP);
            btnUp.addStyleName("borderless");
            btnUp.addStyleName("up-btn");
            btnUp.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // The index is looked up at click time, not when the cell is built, because
                    // earlier moves may have shifted this row.
                    int index = containerDataSource.indexOfId(itemId);
                    // The first row (index 0) cannot move up, so the click is a no-op there.
                    if (index > 0) {
                        containerDataSource.moveItemTo(itemId, index - 1);
                    }
                }
            });

            hl.addComponent(btnUp);
        }

        final Button btnDown = new StudioButton();
        if (actions.contains(DOWN)) {
            btnDown.setTabIndex(-2);
            btnDown.setIcon(FontAwesome.ARROW_DOWN);
            btnDown.addStyleName("borderless");
            btnDown.addStyleName("down-btn");
            btnDown.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    int index = containerDataSource.indexOfId(itemId);
                    // In a three-row container only indexes 0 and 1 can move down; the last row,
                    // index 2, stays put.
                    if (index < containerDataSource.size() - 1) {
                        containerDataSource.moveItemTo(itemId, index + 1);
                    }
                }
            });

            hl.addComponent(btnDown);
        }

        final Button btnRem = new StudioButton();
        if (actions.contains(REMOVE)) {
            btnRem.setTabIndex(-2);
            btnRem.setIcon(FontAwesome.TIMES);
            btnRem.addStyleName("borderless");
            btnRem.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    removeItem(containerDataSource, itemId, source);
                }
            });
            hl.addComponent(btnRem);
        }

        // Only rows that have a ValueModel are restricted; rows without one keep every button
        // enabled.
        if (itemId != null) {
            Item item = source.getItem(itemId);
            ValueModel itemValueModel = (ValueModel)item.getItemProperty("_ITEM_").getValue();
            if (itemValueModel != null) {
                InheritanceState state = itemValueModel.getInheritanceState();

                // Inherited or modified rows belong to a parent definition, so only ORIGINAL rows
                // (or rows with no state) may be moved or removed.
                btnRem.setEnabled(state == null || state == InheritanceState.ORIGINAL);
                btnUp.setEnabled(state == null || state == InheritanceState.ORIGINAL);
                btnDown.setEnabled(state == null || state == InheritanceState.ORIGINAL);
            }
        }

        return hl;
    }

    /**
     * The next selection is worked out before removal, while the container can still give the
     * neighbours of itemId. With rows A, B, C and B selected, removing B selects C; removing a
     * selected C selects B. Removing a row that is not selected leaves the selection as it is.
     */
    final void removeItem(ReorderableContainer containerDataSource, Object itemId, Table source) {
        Object nextSelection = null;
        if (Objects.equals(itemId, source.getValue())) {
            nextSelection = containerDataSource.nextItemId(itemId);
            if (nextSelection == null) {
                nextSelection = containerDataSource.prevItemId(itemId);
            }
        }

        containerDataSource.removeItem(itemId);

        if (nextSelection != null) {
            source.select(nextSelection);
            // Scrolls the table so the newly selected row is visible.
            source.setCurrentPageFirstItemId(nextSelection);
        }

        // Once the container is empty, the table's value is cleared so nothing stays selected.
        if (containerDataSource.getItemIds().isEmpty()) {
            source.setValue(null);
        }
    }

}
