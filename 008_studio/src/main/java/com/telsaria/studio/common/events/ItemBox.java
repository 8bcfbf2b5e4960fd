/*
 * Wraps one AbstractListener, fixed at construction, so it can travel as a single object.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.AbstractListener;

public class ItemBox {

    private AbstractListener item;

    public ItemBox(AbstractListener item) {
        this.item = item;
    }

    public AbstractListener getItem() {
        return item;
    }
}
