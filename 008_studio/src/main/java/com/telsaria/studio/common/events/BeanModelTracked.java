/*
 * Tracks a TransactionListenerDescriptor with the base class snapshot and change detection, adding
 * no state of its own.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.TransactionListenerDescriptor;

public class BeanModelTracked extends Tracked<TransactionListenerDescriptor> {

    public BeanModelTracked(TransactionListenerDescriptor model, Object source) {
        super(model, source);

    }
}
