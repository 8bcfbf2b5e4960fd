package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.ed.attr.AttributeEditWindow;
import com.vaadin.ui.Window.CloseEvent;
import com.vaadin.ui.Window.CloseListener;

class AttributeWindowCloseListener implements CloseListener {
    final EntityPropertiesPanel window;

    AttributeWindowCloseListener(EntityPropertiesPanel panel) {
        window = panel;
    }

    @Override
    public void windowClose(CloseEvent e) {
        // This local variable hides the field; the panel is reached through this.window.
        AttributeEditWindow window = (AttributeEditWindow) e.getWindow();
        // Only a committed dialog adds its attribute to the table.
        if (window.isCommitted()) {
            EntityAttribute attribute = window.getAttribute();
            this.window.addAttributeToTable(attribute, true);
            this.window.updateDataStoreEnabled();
        }
        // Focus returns to the table whether or not the dialog committed.
        this.window.attributeTable.focus();
    }
}
