/*
 * Holds one TransactionListenerDescriptor as target, set in the constructor; there is no setter,
 * so the reference cannot be swapped.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.TransactionListenerDescriptor;

public class TransactionListenerHolder {

    private TransactionListenerDescriptor target;

    public TransactionListenerHolder(final TransactionListenerDescriptor target) {
        this.target = target;
    }

    public TransactionListenerDescriptor getTarget() {
        return target;
    }
}
