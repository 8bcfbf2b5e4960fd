/*
 * Moves the attribute selected in the panel's table one place down in the attrs container, then
 * updates the up and down buttons for its new position.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.ui.Button;

class MoveDownClickListener implements Button.ClickListener {
    final EntityPropertiesPanel panel;

    MoveDownClickListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        final Integer value = (Integer) panel.attributesTable.getValue();
        if (value == null)
            return;

        EntityAttribute attribute = panel.attrs.getItem(value).getBean();
        if (panel.attrs.isLastId(value)) {
            return;
        }
        int idx = panel.attrs.indexOfId(value);
        // Removing and re-adding under the same id shifts the bean, and idx + 1 lands it right
        // after its old successor.
        panel.attrs.removeItem(value);
        panel.attrs.addItemAt(idx + 1, value, attribute);
        // Example: with 4 items and idx 2, size is 4 again after re-insertion and 2 == 4 - 2, so
        // the item is now last and down is disabled.
        if (idx == panel.attrs.size() - 2) {
            panel.downButton.setEnabled(false);
        }
        if (idx <= panel.attrs.size() - 2) {
            panel.upButton.setEnabled(true);
        }
    }

}
