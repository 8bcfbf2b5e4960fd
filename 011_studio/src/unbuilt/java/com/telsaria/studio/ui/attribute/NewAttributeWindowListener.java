/*
 * Handles the closing of an AttributeCreateWindow. Nothing happens unless the window was confirmed
 * and produced an attribute. Otherwise the new attribute's name is added to the related properties
 * of the attribute given at construction, an AttributeCreatedEvent is published, and a
 * confirmation message is shown.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.events.AttributeCreatedEvent;
import com.telsaria.studio.common.model.Attribute;
import com.vaadin.ui.Window;

class NewAttributeWindowListener implements Window.CloseListener {

    final AttributePropertiesPanel panel;
    private Attribute attribute;

    public NewAttributeWindowListener(AttributePropertiesPanel attributePropertiesPanel, Attribute attribute) {
        panel = attributePropertiesPanel;
        this.attribute = attribute;
    }

    @Override
    public void windowClose(Window.CloseEvent closeEvent) {
        // The cast requires this listener to be registered only on AttributeCreateWindow
        // instances.
        AttributeCreateWindow cw = (AttributeCreateWindow) closeEvent.getWindow();
        if (!cw.isConfirmed()) return;
        Attribute persistenceAttr = cw.getCreatedAttribute();
        if (persistenceAttr == null) return;
        attribute.getMetaPropertyRelatedProperties().add(persistenceAttr.getName());
        panel.backend.publish(new AttributeCreatedEvent(persistenceAttr));
        panel.app.showMessage(panel.messages.getMessage("AttributePropertiesPanel.persistAttrCreated"));
    }
}
