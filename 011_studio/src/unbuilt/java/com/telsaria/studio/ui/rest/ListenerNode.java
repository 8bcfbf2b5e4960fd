/*
 * Wraps a TransactionListener as a navigator tree leaf, holding a typed reference beside what the
 * superclass receives. The node's text in the tree is the listener's class name.
 */
package com.telsaria.studio.ui.rest;

import com.telsaria.studio.common.model.ItemKey;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.tree.ItemKeyDescriptor;

class ListenerNode extends NavigatorItem {
    private TransactionListener listener;

    ListenerNode(TransactionListener listener, ItemKeyDescriptor<ItemKey> itemKeyDescriptor) {
        super(listener, itemKeyDescriptor);
        this.listener = listener;
    }

    public TransactionListener getListener() {
        return listener;
    }

    /**
     * Changes only this field, not the object handed to the superclass constructor.
     */
    public void setListener(TransactionListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        return listener.getClassName();
    }

}
