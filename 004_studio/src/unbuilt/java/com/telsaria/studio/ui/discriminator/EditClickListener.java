/*
 * Opens the attribute editor for the attribute selected in the panel's table. A click with nothing
 * selected does nothing.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Button;

class EditClickListener implements Button.ClickListener {
    final EntityPropertiesPanel panel;

    EditClickListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        final Integer value = (Integer) panel.attributeTable.getValue();
        if (value == null)
            return;

        // The table's selected value is the container item id, which yields the attribute bean.
        BeanItem<Attribute> item = panel.attributeContainer.getItem(value);
        panel.openAttributeEditor(item.getBean());
    }

}
