package com.telsaria.studio.ui;

import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;
import com.vaadin.ui.Tree;

import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

/**
 * Tree that reports item checks from the client. A paint is either a normal one or a light one
 * that sends only the selected key.
 */
public class CheckableTree extends Tree {

    // name of client side events
    public static final String ITEM_CHECK_EVENT_ID = "itemCheck";
    public static final String CURRENT_SELECTED_ITEM_CHECK_EVENT_ID = "currentSelectedItemCheck";
    public static final String FOCUS_NODE_EVENT_ID = "focusNode";

    // name of client side attributes
    public static final String ATTRIBUTE_DO_NOT_REPAINT = "doNotRepaint";
    public static final String ATTRIBUTE_SELECTED_ID = "selectedId";

    private Object focusNode;
    private volatile boolean doNotRepaint = false;

    public CheckableTree() {
        addStyleName("checkable");
        setCaptionAsHtml(true);
    }

    private LinkedList<ItemCheckListener> itemCheckListeners = new LinkedList<>();


    @Override
    public void changeVariables(Object source, Map<String, Object> variables) {
        // A check of a specific key wins over a check of the current selection. Unknown keys map
        // to null and fireItemCheck drops them. Both cases still go through normal Tree handling.
        if (variables.containsKey(ITEM_CHECK_EVENT_ID)) {
            String key = (String) variables.get(ITEM_CHECK_EVENT_ID);
            fireItemCheck(itemIdMapper.get(key));
        } else if (variables.containsKey(CURRENT_SELECTED_ITEM_CHECK_EVENT_ID)) {
            fireItemCheck(getValue());
        }
        super.changeVariables(source, variables);
    }

    private void fireItemCheck(Object id) {
        if (id == null) {
            return;
        }
        for (ItemCheckListener listener : itemCheckListeners) {
            listener.itemCheck(id);
        }
    }

    /**
     * Duplicates are ignored, so each listener fires once per check.
     */
    public void addListener(ItemCheckListener listener) {
        if (!itemCheckListeners.contains(listener)) {
            itemCheckListeners.add(listener);
        }
    }


    /**
     * The focus request is sent on the next paint only and then cleared.
     */
    public void focusNode(Object node) {
        focusNode = node;
        markAsDirty();
    }

    /**
     * If the value changes, the next paint sends only the doNotRepaint flag and the selected key
     * instead of the full tree. paintContent resets the flag after that paint even if it fails.
     */
    public void setValueDoNotRepaint(Object newValue) {
        Object oldValue = getValue();
        this.doNotRepaint = true;
        try {
            super.setValue(newValue);
        } finally {
            if (Objects.equals(oldValue, getValue())) {
                this.doNotRepaint = false;
            }
        }
    }

    @Override
    public void paintContent(PaintTarget target) throws PaintException {
        // focus node feature
        if (this.focusNode != null) {
            target.addAttribute(FOCUS_NODE_EVENT_ID, itemIdMapper.key(focusNode));
            this.focusNode = null;
        }

        try {
            // until the next repaint, doNotRepaint is set to true / see setValueDoNotRepaint(..)
            if (this.doNotRepaint) {
                target.addAttribute(ATTRIBUTE_DO_NOT_REPAINT, true);
                // provide the current selected id for the client side
                String selectedId = itemIdMapper.key(getValue());
                target.addAttribute(ATTRIBUTE_SELECTED_ID, selectedId);
            } else {
                super.paintContent(target);
            }
        } finally {
            // after the repaint, doNotRepaint is set to false
            this.doNotRepaint = false;
        }
    }

    public void removeListener(ItemCheckListener listener) {
        itemCheckListeners.remove(listener);
    }

    public interface ItemCheckListener {
        void itemCheck(Object id);
    }
}
