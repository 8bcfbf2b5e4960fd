/*
 * Reacts to the closing of a CreateAttributeWindow. If the window was committed and produced an
 * attribute, that attribute's name is linked to the attribute being edited, an event adds it to
 * the edited entity, and a notification is shown. Closing without a commit, or with no attribute,
 * changes nothing.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.events.AddEntityAttributeToEditedEntityEvent;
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
        // The cast throws ClassCastException if the closed window is not a CreateAttributeWindow.
        CreateAttributeWindow wnd = (CreateAttributeWindow) e.getWindow();
        if (!wnd.isCommitted()) {
            return;
        }
        EntityAttribute propertyAttr = wnd.getAttribute();
        if (propertyAttr == null) {
            return;
        }

        // The new attribute's name is recorded as related to this one before the AddEntityAttributeToEditedEntityEvent is
        // posted.
        attribute.getMetaPropertyRelatedProperties().add(propertyAttr.getName());

        panel.eventEngine.post(new AddEntityAttributeToEditedEntityEvent(propertyAttr));
        panel.app.showWrapNotification(panel.msg.get(
                "AttributePropertiesPanel.persistAttrCreated"));
    }
}
