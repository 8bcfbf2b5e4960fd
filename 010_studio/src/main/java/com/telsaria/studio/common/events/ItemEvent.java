/*
 * Event carrying one TransactionListener under the name item, fixed at construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.TransactionListener;

public class ItemEvent {
    private TransactionListener item;

    public ItemEvent(TransactionListener item) {
        this.item = item;
    }

    public TransactionListener getItem() {
        return item;
    }
}
