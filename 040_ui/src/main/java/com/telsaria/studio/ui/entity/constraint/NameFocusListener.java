/*
 * Focus listener for one row's name field. Focusing the field selects that row in the table, so
 * the attribute selector follows the row being typed in.
 */
package com.telsaria.studio.ui.entity.constraint;

import com.vaadin.event.FieldEvents;

class NameFocusListener implements FieldEvents.FocusListener {
    final Object itemId;
    final ConstraintFieldFactory factory;

    NameFocusListener(ConstraintFieldFactory factory, Object itemId) {
        this.factory = factory;
        this.itemId = itemId;
    }

    @Override
    public void focus(FieldEvents.FocusEvent event) {
        Object value = factory.panel.indexesTable.getValue();
        // The selection is set only when it differs, which avoids a redundant value-change event.
        if (value == null || !value.equals(itemId)) {
            factory.panel.indexesTable.setValue(itemId);
        }
    }
}
