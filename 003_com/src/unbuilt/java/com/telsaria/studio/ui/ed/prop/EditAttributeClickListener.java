/*
 * Opens the edit window for the attribute selected in the panel's table, and does nothing when no
 * row is selected or the panel refuses modification.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

class EditAttributeClickListener implements ClickListener {
    final EntityPropertiesPanel window;

    EditAttributeClickListener(EntityPropertiesPanel panel) {
        window = panel;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        Integer itemId = (Integer) window.attributesTable.getValue();
        // The null check runs first, so checkModifyAttributes is skipped when nothing is selected.
        if (itemId == null || !window.checkModifyAttributes(true)) {
            return;
        }
        BeanItem<EntityAttribute> item = window.attrs.getItem(itemId);
        window.openEditAttributeWindow(item.getBean());
    }
}
