/*
 * Handles the closing of an attribute creation window. When the window reports a save, its
 * attribute is added to the owning entity panel and the panel's data-store setting is refreshed.
 * Focus returns to the attribute table whether or not anything was saved.
 */
package com.telsaria.studio.ui.entity;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.attribute.AttributeCreateWindow;
import com.vaadin.ui.Window;

class AttributeWindowCloseListener implements Window.CloseListener {
    final EntityPropertiesPanel owner;

    AttributeWindowCloseListener(EntityPropertiesPanel panel) {
        owner = panel;
    }

    @Override
    public void windowClose(Window.CloseEvent event) {
        // The cast requires that this listener is registered only on AttributeCreateWindow
        // instances; any other window fails here with a ClassCastException.
        AttributeCreateWindow attrWindow = (AttributeCreateWindow) event.getWindow();
        if (attrWindow.isSaved()) {
            Attribute newAttr = attrWindow.getAttribute();
            owner.addAttributeEntry(newAttr);
            // Runs after the attribute is added, so the refresh sees the new attribute list.
            owner.updateDataStoreEnabled();
        }
        owner.attributeTable.focus();
    }
}
