/*
 * Focusing a name field makes that field's row the selected row in the owner's indexesTable.
 */
package com.telsaria.studio.ui.ed.unique;

import com.vaadin.event.FieldEvents;

class NameFocusListener implements FieldEvents.FocusListener {

    final Object itemId;
    final IndexFieldFactory owner;

    NameFocusListener(IndexFieldFactory indexFieldFactory, Object itemId) {
        owner = indexFieldFactory;
        this.itemId = itemId;
    }

    @Override
    public void focus(FieldEvents.FocusEvent event) {
        Object v = owner.owner.indexesTable.getValue();
        // Sets the value only when that row is not already selected.
        if ((v == null) || !v.equals(itemId)) {
            owner.owner.indexesTable.setValue(itemId);
        }
    }
}
