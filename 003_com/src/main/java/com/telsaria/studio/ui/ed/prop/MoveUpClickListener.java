/*
 * Moves the selected attribute one row up in the panel's container, then sets the up and down
 * buttons for its new position.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class MoveUpClickListener implements ClickListener {
    final EntityPropertiesPanel window;

    MoveUpClickListener(EntityPropertiesPanel panel) {
        window = panel;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        Integer itemId = (Integer) window.attributesTable.getValue();
        if (itemId == null || !window.checkModifyAttributes(true)) {
            return;
        }
        EntityAttribute attribute = window.attrs.getItem(itemId).getBean();
        if (window.attrs.isFirstId(itemId)) {
            return;
        }
        int index = window.attrs.indexOfId(itemId);
        window.attrs.removeItem(itemId);
        window.attrs.addItemAt(index - 1, itemId, attribute);
        // Index 1 means the row is now first, so up is disabled; a row at 1 moves to 0.
        if (index == 1) {
            window.upButton.setEnabled(false);
        }
        // A row that moved up has a row below it, so down is enabled.
        if (index >= 1) {
            window.downButton.setEnabled(true);
        }
    }
}
