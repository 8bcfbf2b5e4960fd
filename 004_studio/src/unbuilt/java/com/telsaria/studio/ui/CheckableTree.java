/*
 * Vaadin tree that adds item-check notifications and one-shot focus requests on top of ordinary
 * selection. changeVariables inspects incoming client variables for a clicked checkbox key or a
 * request to check the current selection. It tells registered CheckListeners which item was
 * checked before normal Tree processing runs. focusItem stores an item and marks the tree dirty,
 * so the next paint sends that item's key once.
 */
package com.telsaria.studio.ui;

import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;
import com.vaadin.ui.Tree;

import java.util.LinkedList;
import java.util.Map;

public class CheckableTree extends Tree {

    public static final String ITEM_CHECK_KEY = "itemCheck";
    public static final String CURRENT_SELECTED_ITEM_CHECK_KEY = "currentSelectedItemCheck";
    public static final String FOCUS_NODE_KEY = "focusNode";

    private Object focusedItem;

    public CheckableTree() {
        addStyleName("checkable");
        setCaptionAsHtml(true);
    }

    private LinkedList<CheckListener> checkListeners = new LinkedList<>();

    @Override
    public void changeVariables(Object source, Map<String, Object> variables) {
        // clicked component key while clicking on checkbox
        if (variables.containsKey(ITEM_CHECK_KEY)) {
            String itemId = (String) variables.get(ITEM_CHECK_KEY);
            // The client sends the item's string key, which itemIdMapper maps back to the item id;
            // an unknown key gives null and no listener is notified.
            notifyCheckListeners(itemIdMapper.get(itemId));
        // selected item
        } else if (variables.containsKey(CURRENT_SELECTED_ITEM_CHECK_KEY)) {
            // Uses the currently selected value; with nothing selected the null value notifies no
            // one.
            notifyCheckListeners(getValue());
        }
        super.changeVariables(source, variables);
    }

    private void notifyCheckListeners(Object item) {
        if (item == null) return;
        for (CheckListener listener : checkListeners) {
            listener.onItemChecked(item);
        }
    }

    /**
     * Adding the same listener twice has no effect; listeners are notified in the order they were
     * added.
     */
    public void addCheckListener(CheckListener checkListener) {
        if (!checkListeners.contains(checkListener))
            checkListeners.add(checkListener);
    }

    public void focusItem(Object item) {
        this.focusedItem = item;
        markAsDirty();
    }

    @Override
    public void paintContent(PaintTarget target) throws PaintException {
        if (focusedItem != null) {
            target.addAttribute(FOCUS_NODE_KEY, itemIdMapper.key(focusedItem));
            // Cleared after being painted once, so later repaints do not move focus again.
            focusedItem = null;
        }
        super.paintContent(target);
    }

    public void removeCheckListener(CheckListener checkListener) {
        this.checkListeners.remove(checkListener);
    }
}
