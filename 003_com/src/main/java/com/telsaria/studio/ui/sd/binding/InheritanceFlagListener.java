/*
 * Whenever a watched property changes, recomputes the owning editor's shared inherited flag from
 * the item. Other listeners, such as the neverRefresh one, read that flag.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Item;
import com.vaadin.data.Property;

class InheritanceFlagListener implements PropertyChangeHandler {
    final DatasourceEditor owner;
    private Item item;

    InheritanceFlagListener(DatasourceEditor owner, Item item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onValueChange(Property property) {
        owner.inherited = owner.isInherited(item);
    }
}
