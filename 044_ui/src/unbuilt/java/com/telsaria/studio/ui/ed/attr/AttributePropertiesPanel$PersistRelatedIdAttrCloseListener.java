package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.vaadin.ui.Window.CloseEvent;
import com.vaadin.ui.Window.CloseListener;

/**
 * When a CreateAttributeWindow closes, links the attribute created there to the attribute being
 * edited.
 */
class AttributePropertiesPanel$PersistRelatedIdAttrCloseListener implements CloseListener {
    private EntityAttribute attribute;
    final AttributePropertiesPanel panel;

    public AttributePropertiesPanel$PersistRelatedIdAttrCloseListener(AttributePropertiesPanel panel,
            EntityAttribute attribute) {
        this.panel = panel;
        this.attribute = attribute;
    }

    @Override
    public void windowClose(CloseEvent e) {
        CreateAttributeWindow window = (CreateAttributeWindow) e.getWindow();
        // A cancelled window, or one that produced no attribute, changes nothing.
        if (!window.isCommitted()) {
            return;
        }
        EntityAttribute createdAttribute = window.getAttribute();
        if (createdAttribute == null)
            return;

        // Only the new attribute's name is recorded. Adding it to the edited entity depends on an
        // optional handler.
        attribute.getMetaPropertyRelatedProperties().add(createdAttribute.getName());
        if (panel.addAttributeToEditedEntityHandler != null) {
            panel.addAttributeToEditedEntityHandler.addAttribute(createdAttribute);
        }
        CubaNotificationsManager.showNotification(EntityResourceBundle.message(
                "AttributePropertiesPanel.persistAttrCreated")
        );
    }
}
