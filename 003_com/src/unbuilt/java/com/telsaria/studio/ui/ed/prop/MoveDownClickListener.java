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
        Integer itemId = (Integer) window.attributeTable.getValue();
        // Nothing moves when no row is selected or checkNoEmbeddedKeyUsage(true) returns false.
        if (itemId == null || !window.checkNoEmbeddedKeyUsage(true)) {
            return;
        }
        EntityAttribute attribute = window.attributeContainer.getItem(itemId).getBean();
        if (window.attributeContainer.isLastId(itemId)) {
            return;
        }
        int index = window.attributeContainer.indexOfId(itemId);
        window.attributeContainer.removeItem(itemId);
        window.attributeContainer.addItemAt(index + 1, itemId, attribute);
        // Example: with 3 rows, moving index 1 to 2 makes it last, so down is disabled.
        if (index == window.attributeContainer.size() - 2) {
            window.downButton.setEnabled(false);
        }
        // The item was not last, so it is never first after moving and up is enabled.
        if (index <= window.attributeContainer.size() - 2) {
            window.upButton.setEnabled(true);
        }
    }
}
