/*
 * Moves the selected attribute one row down in the panel's container and sets the up and down
 * buttons for its new position.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class MoveDownClickListener implements ClickListener {
    final EntityPropertiesPanel window;

    MoveDownClickListener(EntityPropertiesPanel panel) {
        window = panel;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        Integer itemId = (Integer) window.attributesTable.getValue();
        if (itemId == null || !window.checkModifyAttributes(true)) {
            return;
        }
        EntityAttribute attribute = window.attrs.getItem(itemId).getBean();
        // The last row cannot move down, so the click changes nothing.
        if (window.attrs.isLastId(itemId)) {
            return;
        }
        int index = window.attrs.indexOfId(itemId);
        window.attrs.removeItem(itemId);
        window.attrs.addItemAt(index + 1, itemId, attribute);
        // Removing and re-adding keeps the size, so index size-2 means the row is now last: with 5
        // rows, index 3 moves to 4 and down is disabled.
        if (index == window.attrs.size() - 2) {
            window.downButton.setEnabled(false);
        }
        if (index <= window.attrs.size() - 2) {
            window.upButton.setEnabled(true);
        }
    }
}
