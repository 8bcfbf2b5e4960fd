package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.events.EntityEvent;
import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.ui.Window;

class AttributeCreatedListener implements Window.CloseListener {
    private EntityAttribute attribute;
    final AttributePropertiesPanel panel;

    public AttributeCreatedListener(AttributePropertiesPanel panel, EntityAttribute attribute) {
        this.panel = panel;
        this.attribute = attribute;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        AttributeEditWindow wnd = (AttributeEditWindow) e.getWindow();
        // Cancelled windows, and windows that produced no attribute, leave the model untouched.
        if (!wnd.isConfirmed()) {
            return;
        }
        EntityAttribute propertyAttr = wnd.getCreatedAttribute();
        if (propertyAttr == null) {
            return;
        }

        // The new attribute's name is recorded as related to this one before the EntityEvent is
        // published.
        attribute.getMetaPropertyRelatedProperties().add(propertyAttr.getName());

        panel.backendContext.publish(new EntityEvent(propertyAttr));
        panel.app.showMessage(panel.messages.getMessage(
                "AttributePropertiesPanel.persistAttrCreated"));
    }
}
