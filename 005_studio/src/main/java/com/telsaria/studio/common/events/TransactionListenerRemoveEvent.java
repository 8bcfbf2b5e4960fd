/*
 * Removal event for a TransactionListener that holds only the listener and source through
 * ModelChangeEvent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.TransactionListener;

public class TransactionListenerRemoveEvent extends ModelChangeEvent<TransactionListener> {

    public TransactionListenerRemoveEvent(TransactionListener object, Object source) {
        super(object, source);
    }
}
