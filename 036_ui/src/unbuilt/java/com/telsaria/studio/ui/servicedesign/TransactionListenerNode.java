/*
 * Tree node that wraps one TransactionListener with its content; ServiceTreeContainer builds it
 * only for base-projects groups. Unlike ServiceNode, it adds no equals or hashCode of its own.
 */
package com.telsaria.studio.ui.servicedesign;

import com.telsaria.studio.common.model.ItemModel;
import com.telsaria.studio.common.model.TransactionListener;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.tree.ItemContent;

class TransactionListenerNode extends NavigatorItem {
    private TransactionListener transactionListener;

    TransactionListenerNode(TransactionListener transactionListener, ItemContent<ItemModel> content) {
        super(transactionListener, content);
        this.transactionListener = transactionListener;
    }

    public TransactionListener getTransactionListener() {
        return transactionListener;
    }

    public void setTransactionListener(TransactionListener transactionListener) {
        this.transactionListener = transactionListener;
    }

    @Override
    public String toString() {
        // The label is the listener's class name string as stored, with no short-name form.
        return transactionListener.getClassName();
    }
}
