/*
 * Holds one TransactionListener set in the constructor. There is no setter, so it cannot be
 * replaced.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.TransactionListener;

public class GoToTransactionListenerEvent {
    private TransactionListener listener;

    public GoToTransactionListenerEvent(TransactionListener listener) {
        this.listener = listener;
    }

    public TransactionListener getListener() {
        return listener;
    }
}
