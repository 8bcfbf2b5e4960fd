/*
 * Change-tracking event for a TransactionListener, with nothing added to the base class.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.TransactionListener;

public class TypeDescriptorChangeEvent extends ChangeTrackingEvent<TransactionListener> {

    public TypeDescriptorChangeEvent(TransactionListener object, Object source) {
        super(object, source);
    }
}
