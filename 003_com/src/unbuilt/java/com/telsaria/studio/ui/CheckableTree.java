/*
 * Tree that lets the client report checked items and adds two paint controls. changeVariables
 * resolves a check request to an item id, taken either from the client key or from the current
 * selection, hands it to each registered ValueAcceptor, then runs normal tree processing.
 * requestFocus queues an item that is sent once as FOCUS_NODE on the next paint, and
 * setValueWithoutRepaint makes the next paint send only the selected key instead of the full tree.
 */
package com.telsaria.studio.ui;

import com.vaadin.server.PaintException;
import com.vaadin.server.PaintTarget;
import com.vaadin.ui.Tree;

import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

/**
 * A tree whose items can be checked.
 * Registered listeners are notified of every checked item.
 * @see ValueAcceptor
 */
public class CheckableTree extends Tree {

    public static final String ITEM_CHECK = "itemCheck";

    /**
     * Client variable requesting a check of the currently selected item.
     */
    public static final String CURRENT_SELECTED_ITEM_CHECK = "currentSelectedItemCheck";

    /**
     * Focus this node after we repaint the tree.
     */
    public static final String FOCUS_NODE = "focusNode";

    /**
     * Key of selected id if tree will not be immediately repainted.
     */
    public static final String SELECTED_ID = "selectedId";

    /**
     * Attribute telling the client to skip repainting the tree.
     */
    public static final String DO_NOT_REPAINT = "doNotRepaint";

    private Object focusedItem;
    /**
     * Listeners are notified in registration order; addListener skips one already present by
     * equals.
     */
    private LinkedList<ValueAcceptor> listeners = new LinkedList<>();

    /**
     * Set by setValueWithoutRepaint and cleared by the next paint.
     */
    private volatile boolean repaintSkipped = false;

    public CheckableTree() {
        addStyleName("checkable");
        setCaptionAsHtml(true);
    }

    @Override
    public void changeVariables(Object source, Map<String, Object> variables) {
        // ITEM_CHECK wins when both keys arrive; super runs afterwards so other variables in the
        // same request, such as selection, are still applied.
        if (variables.containsKey(ITEM_CHECK)) {
            String itemKey = (String) variables.get(ITEM_CHECK);
            notifyListeners(itemIdMapper.get(itemKey));

        } else if (variables.containsKey(CURRENT_SELECTED_ITEM_CHECK)) {
            notifyListeners(getValue());
        }

        super.changeVariables(source, variables);
    }

    private void notifyListeners(Object id) {
        // A null id, such as an empty selection, notifies nobody.
        if (id == null) {
            return;
        }

        for (ValueAcceptor valueAcceptor : listeners) {
            valueAcceptor.accept(id);
        }
    }

    public void addListener(ValueAcceptor valueAcceptor) {

        if (!listeners.contains(valueAcceptor)) {
            listeners.add(valueAcceptor);
        }
    }

    public void removeListener(ValueAcceptor listener) {
        listeners.remove(listener);
    }

    public void requestFocus(Object value) {
        this.focusedItem = value;
        markAsDirty();
    }

    public void setValueWithoutRepaint(Object value) {
        Object oldValue = getValue();
        repaintSkipped = true;
        try {
            super.setValue(value);
        } finally {
            // If the value did not change, no paint is pending, so the flag is dropped rather than
            // left to suppress a later real repaint; this also covers setValue throwing.
            if (Objects.equals(oldValue, getValue())) {
                repaintSkipped = false;
            }
        }
    }

    @Override
    public void paintContent(PaintTarget target) throws PaintException {
        if (focusedItem != null) {
            target.addAttribute(FOCUS_NODE, itemIdMapper.key(focusedItem));
            // One-shot: the focus request is cleared once it is sent.
            focusedItem = null;
        }

        try {
            if (repaintSkipped) {
                target.addAttribute(DO_NOT_REPAINT, true);
                target.addAttribute(SELECTED_ID, itemIdMapper.key(getValue()));
            } else {
                super.paintContent(target);
            }
        } finally {
            // The flag is always reset, even if painting throws, so at most one paint is skipped.
            repaintSkipped = false;
        }
    }
}
