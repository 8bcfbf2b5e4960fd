/*
 * Extends the Vaadin tree with check events sent from the client, a one-shot request to focus a
 * node, and a way to change the selection without a full repaint. Client variables carrying an
 * item key, or a check of the current selection, become item objects passed to every registered
 * listener. focusNode and setValueDoNotRepaint store state that the next paintContent sends and
 * then clears.
 */
package com.telsaria.studio.ui;

import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;
import com.vaadin.ui.Tree;

import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

public class CheckableTree extends Tree {
    public static final String ITEM_CHECK_EVENT_ID = "itemCheck";
    public static final String CURRENT_SELECTED_ITEM_CHECK_EVENT_ID = "currentSelectedItemCheck";
    public static final String FOCUS_NODE_EVENT_ID = "focusNode";
    public static final String ATTRIBUTE_DO_NOT_REPAINT = "doNotRepaint";
    public static final String ATTRIBUTE_SELECTED_ID = "selectedId";

    private Object focusNode;
    private volatile boolean doNotRepaint = false;

    public CheckableTree() {
        addStyleName("checkable");
        setCaptionAsHtml(true);
    }

    private LinkedList<ItemCheckListener> itemCheckListeners = new LinkedList<>();

    /**
     * When both variables arrive, the item-check key wins; either is handled before the superclass
     * applies the rest, so a current-selection check reports the selection as it was before this
     * request.
     */
    @Override
    public void changeVariables(Object source, Map<String, Object> variables) {
        if (variables.containsKey(ITEM_CHECK_EVENT_ID)) {
            String itemId = (String) variables.get(ITEM_CHECK_EVENT_ID);
            fireItemCheck(itemIdMapper.get(itemId));

        } else if (variables.containsKey(CURRENT_SELECTED_ITEM_CHECK_EVENT_ID)) {
            fireItemCheck(getValue());
        }
        super.changeVariables(source, variables);
    }

    /**
     * A key unknown to itemIdMapper or an empty selection yields null, which is dropped without
     * notifying anyone.
     */
    private void fireItemCheck(Object item) {
        if (item == null)
            return;

        for (ItemCheckListener listener : itemCheckListeners) {
            listener.itemCheck(item);
        }
    }

    /**
     * Adding the same listener twice keeps one entry, so it is notified once per check.
     */
    public void addListener(ItemCheckListener listener) {
        if (!itemCheckListeners.contains(listener))
            itemCheckListeners.add(listener);
    }

    public void focusNode(Object focusNode) {
        this.focusNode = focusNode;
        markAsDirty();
    }

    /**
     * If the value changes, the next paint sends only the do-not-repaint flag and the selected key.
     * The flag is cleared after that paint, even if painting throws.
     */
    public void setValueDoNotRepaint(Object value) {
        Object oldValue = getValue();
        this.doNotRepaint = true;
        try {
            super.setValue(value);
        } finally {
            // An unchanged value schedules no paint, so the flag is cleared here to keep it from
            // suppressing a later unrelated paint.
            if (Objects.equals(oldValue, getValue())) {
                this.doNotRepaint = false;
            }
        }
    }

    @Override
    public void paintContent(PaintTarget target) throws PaintException {
        if (focusNode != null) {
            target.addAttribute(FOCUS_NODE_EVENT_ID, itemIdMapper.key(focusNode));
            // Cleared after writing so the focus request goes out with one paint only.
            focusNode = null;
        }
        try {
            if (doNotRepaint) {
                target.addAttribute(ATTRIBUTE_DO_NOT_REPAINT, true);
                target.addAttribute(ATTRIBUTE_SELECTED_ID, itemIdMapper.key(getValue()));
            } else
                super.paintContent(target);
        } finally {
            this.doNotRepaint = false;
        }

    }

    public void removeListener(ItemCheckListener listener) {
        this.itemCheckListeners.remove(listener);
    }

    public interface ItemCheckListener {
        void itemCheck(Object item);
    }


}
