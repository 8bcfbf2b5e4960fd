package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.ed.attr.CreateAttributeWindow;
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
        CreateAttributeWindow window = (CreateAttributeWindow) e.getWindow();
        // Only a committed dialog adds its attribute to the table.
        if (window.isCommitted()) {
            EntityAttribute attribute = window.getAttribute();
            this.window.addAttribute(attribute, true);
            this.window.updateDataStoreField();
        }
        // Focus returns to the table whether or not the dialog committed.
        this.window.attributesTable.focus();
    }
}
