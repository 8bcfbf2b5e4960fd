/*
 * Moves the attribute selected in the panel's table one place up in the attrs container, then
 * updates the up and down buttons for its new position.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.ui.Button;

class MoveUpClickListener implements Button.ClickListener {

    final EntityPropertiesPanel panel;

    MoveUpClickListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        final Integer value = (Integer) panel.attributesTable.getValue();

        if (value == null)
            return;
        EntityAttribute attribute = panel.attrs.getItem(value).getBean();
        if (panel.attrs.isFirstId(value)) {
            return;
        }
        int idx = panel.attrs.indexOfId(value);
        panel.attrs.removeItem(value);
        panel.attrs.addItemAt(idx - 1, value, attribute);
        // idx 1 means the item now sits at index 0, so it cannot move higher.
        if (idx == 1) {
            panel.upButton.setEnabled(false);
        }
        // idx 0 already returned above, so this always holds and enables down, since the moved
        // item now has a successor.
        if (idx >= 1) {
            panel.downButton.setEnabled(true);
        }
    }
}
