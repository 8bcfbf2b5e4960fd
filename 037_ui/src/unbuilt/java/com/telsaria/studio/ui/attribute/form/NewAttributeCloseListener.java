/*
 * After an attribute edit window closes with a committed, non-null attribute, adds that
 * attribute's name to the related properties of the attribute given at construction, publishes a
 * creation event and shows a confirmation message.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.common.events.AttributeCreatedEvent;
import com.telsaria.studio.common.model.Attribute;
import com.vaadin.ui.Window;

class NewAttributeCloseListener implements Window.CloseListener {

    final AttributePropertiesPanel panel;
    private Attribute attribute;
    public NewAttributeCloseListener(AttributePropertiesPanel panel, Attribute attribute) {
        this.panel = panel;
        this.attribute = attribute;
    }

    @Override
    public void windowClose(Window.CloseEvent e) {
        // The cast requires that this listener is only attached to an AttributeEditWindow.
        AttributeEditWindow window = (AttributeEditWindow) e.getWindow();
        if (!window.isCommitted()) {
            return;
        }

        Attribute created = window.getAttribute();
        if (created == null) {
            return;
        }
        attribute.getMetaPropertyRelatedProperties().add(created.getName());
        panel.eventBus.publish(new AttributeCreatedEvent(created));

        panel.app.showMessage(panel.messages.getMessage("AttributePropertiesPanel.persistAttrCreated"));
    }
}
