/*
 * Renders a row's action cell as a horizontal bar of up, down and remove buttons that act on the
 * table's container, which must be a MovableContainer. Which buttons appear is fixed per generator
 * from a set of action names, and the default constructor turns on all three. The buttons are
 * disabled for rows whose _ITEM_ value is a ValueModel in a set inheritance state other than NEW.
 * Removing the selected row moves the selection to a neighbouring row.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.google.common.collect.Sets;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.container2.MovableContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;

import java.util.Objects;
import java.util.Set;

public class ActionsColumnGenerator implements Table.ColumnGenerator {
    public static final String REMOVE = "Remove";
    public static final String UP = "Up";
    public static final String DOWN = "Down";

    /**
     * Action names matched against REMOVE, UP and DOWN; duplicates collapse and any other name has
     * no effect.
     */
    private Set<String> actions;

    public ActionsColumnGenerator(String... actions) {
        this.actions = Sets.newHashSet(actions);
    }

    public ActionsColumnGenerator() {
        this(REMOVE, UP, DOWN);
    }

    @Override
    public Component generateCell(final Table table, final Object itemId, Object columnId) {
        // The cast throws ClassCastException if the table is backed by any other container type.
        final MovableContainer containerDataSource = (MovableContainer) table.getContainerDataSource();
        HorizontalLayout layout = new HorizontalLayout();
        layout.setStyleName("action-column-layout");
        layout.setSpacing(true);

        // Each button is created even when its action is off, so the enabling step below can
        // address all three without null checks; only enabled actions are added to the layout.
        Button upButton = new StudioButton();
        if (actions.contains(UP)) {
            // A negative tab index keeps the button out of the keyboard tab order.
            upButton.setTabIndex(-2);
            upButton.setIcon(FontAwesome.ARROW_UP);
            upButton.addStyleName("borderless");
            upButton.addStyleName("up-btn");
            upButton.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent clickEvent) {
                    // itemId is captured per cell, so each listener moves only its own row.
                    containerDataSource.moveUp(itemId);
                }
            });
            layout.addComponent(upButton);
        }

        Button downButton = new StudioButton();
        if (actions.contains(DOWN)) {
            downButton.setTabIndex(-2);
            downButton.setIcon(FontAwesome.ARROW_DOWN);
            downButton.addStyleName("borderless");
            downButton.addStyleName("down-btn");
            downButton.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent clickEvent) {
                    containerDataSource.moveDown(itemId);
                }
            });
            layout.addComponent(downButton);
        }

        Button removeButton = new StudioButton();
        if (actions.contains(REMOVE)) {
            removeButton.setTabIndex(-2);
            removeButton.setIcon(FontAwesome.TIMES);
            removeButton.addStyleName("borderless");
            removeButton.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent clickEvent) {
                    removeItem(containerDataSource, itemId, table);
                }
            });
            layout.addComponent(removeButton);
        }

        // A missing _ITEM_ property or a value that is not a ValueModel leaves the buttons
        // enabled; otherwise they stay enabled only for a null or NEW state, so a PARENT row, for
        // example, gets all three disabled.
        if (itemId != null) {
            Property propValue = table.getItem(itemId).getItemProperty("_ITEM_");
            if (propValue != null) {
               Object h = propValue.getValue();
               if (h instanceof ValueModel) {
                   InheritanceState state = ((ValueModel) h).getInheritanceState();

                   removeButton.setEnabled(state == null || state == InheritanceState.NEW);
                   upButton.setEnabled(state == null || state == InheritanceState.NEW);
                   downButton.setEnabled(state == null || state == InheritanceState.NEW);
               }
            }
        }

        return layout;
    }

    /**
     * Removes the row and, if it was the table's current value, selects the next row, or the
     * previous one when it was last, and scrolls to it. The neighbours are read before removeItem,
     * while itemId is still in the container.
     */
    protected void removeItem(MovableContainer containerDataSource, Object itemId, Table table) {
        Object next = null;
        if (Objects.equals(itemId, table.getValue())) {
            next = containerDataSource.nextItemId(itemId);
            if (next == null) {
                next = containerDataSource.prevItemId(itemId);
            }
        }
        containerDataSource.removeItem(itemId);
        if (next != null) {
            table.select(next);
            table.setCurrentPageFirstItemId(next);
        }
        // Once the last row is gone, the selection is cleared explicitly.
        if (containerDataSource.getItemIds().isEmpty()) {
            table.setValue(null);
        }
    }
}
