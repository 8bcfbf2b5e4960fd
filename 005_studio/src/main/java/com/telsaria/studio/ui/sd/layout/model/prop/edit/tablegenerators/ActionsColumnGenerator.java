/*
 * Builds, for each table row, a horizontal bar of icon buttons that move the row up or down or
 * remove it, working on the table's MovableItemIndexedContainer. Which buttons appear depends on
 * the action names given at construction. When a row's "_ITEM_" property holds a ValueModel, its
 * buttons stay enabled only for a null or NEW inheritance state. Removal goes through removeItem,
 * which moves the selection to a neighbouring row when the selected row is removed.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.google.common.collect.Sets;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.MovableItemIndexedContainer;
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

    private Set<String> actions;

    /**
     * Duplicate names collapse in the set. Names other than REMOVE, UP and DOWN are stored but
     * produce no button, and with no arguments every cell is an empty layout.
     */
    public ActionsColumnGenerator(String... actions) {
        this.actions = Sets.newHashSet(actions);
    }

    public ActionsColumnGenerator() {
        this(REMOVE, UP, DOWN);
    }

    @Override
    public Component generateCell(Table source, Object itemId, Object columnId) {
        // The cast requires the table's data source to be a MovableItemIndexedContainer, even for
        // cells whose actions never touch it.
        MovableItemIndexedContainer cont = (MovableItemIndexedContainer) source.getContainerDataSource();
        HorizontalLayout layout = new HorizontalLayout();
        layout.setStyleName("action-column-layout");
        layout.setSpacing(true);
        // All three buttons are created even when they are not added, so the enabling code below
        // can set each one without null checks.
        Button upBtn = new StudioButton();
        if (actions.contains(UP)) {
            // A negative tab index keeps the button out of keyboard tab navigation.
            upBtn.setTabIndex(-2);
            upBtn.setIcon(FontAwesome.ARROW_UP);
            upBtn.addStyleName("borderless");
            upBtn.addStyleName("up-btn");
            upBtn.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    cont.moveItemUp(itemId);
                }
            });
            layout.addComponent(upBtn);
        }
        Button downBtn = new StudioButton();
        if (actions.contains(DOWN)) {
            downBtn.setTabIndex(-2);
            downBtn.setIcon(FontAwesome.ARROW_DOWN);
            downBtn.addStyleName("borderless");
            downBtn.addStyleName("down-btn");
            downBtn.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    cont.moveItemDown(itemId);
                }
            });
            layout.addComponent(downBtn);
        }
        Button removeBtn = new StudioButton();
        if (actions.contains(REMOVE)) {
            removeBtn.setTabIndex(-2);
            removeBtn.setIcon(FontAwesome.TIMES);
            removeBtn.addStyleName("borderless");
            removeBtn.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    removeItem(cont, itemId, source);
                }
            });
            layout.addComponent(removeBtn);
        }

        //Disable buttons for items inherited from parent
        if (itemId != null) {
            // The row may lack an "_ITEM_" property, and this check avoids calling getValue on a
            // missing one.
            if (source.getItem(itemId).getItemProperty("_ITEM_") != null) {
                Object item = source.getItem(itemId).getItemProperty("_ITEM_").getValue();
                if (item instanceof ValueModel) {
                    InheritanceState inheritanceState = ((ValueModel) item).getInheritanceState();
                    // For example, a PARENT or MODIFIED item gets all three buttons disabled,
                    // while a NEW item or one with a null state keeps them usable.
                    removeBtn.setEnabled(inheritanceState == null || inheritanceState == InheritanceState.NEW);
                    upBtn.setEnabled(inheritanceState == null || inheritanceState == InheritanceState.NEW);
                    downBtn.setEnabled(inheritanceState == null || inheritanceState == InheritanceState.NEW);
                }
            }
        }

        return layout;
    }

    /**
     * Neighbours are looked up before removal, because afterwards the container can no longer
     * report them. For example, with rows A, B, C and B selected, removing B selects C, and
     * removing a selected C selects B. Removing an unselected row leaves the selection alone.
     * Protected so subclasses can change how removal is done.
     */
    protected void removeItem(MovableItemIndexedContainer cont, Object itemId, Table source) {
        Object siblingElement = null;
        if (Objects.equals(itemId, source.getValue())) {
            siblingElement = cont.nextItemId(itemId);
            if (siblingElement == null) {
                siblingElement = cont.prevItemId(itemId);
            }
        }

        cont.removeItem(itemId);

        if (siblingElement != null) {
            source.select(siblingElement);
            // Scrolls the table so the newly selected row is the first one visible.
            source.setCurrentPageFirstItemId(siblingElement);
        }

        // Once the last row is gone, the table value is cleared so no stale selection remains.
        if (cont.getItemIds().isEmpty()) {
            source.setValue(null);
        }
    }
};
