/*
 * Handles selection changes in the entity panel's attribute table. A selected id leads to a
 * properties panel for that attribute's bean item, cached per item in the owner's fieldWindows map
 * and reused on later selections. That panel is placed in the split panel's second half, and the
 * move, remove and copy buttons are enabled to match the row's position. Clearing the selection
 * removes the second component and disables all four buttons. Column names are fetched on the
 * first panel built and kept on the owner for later ones.
 */
package com.telsaria.studio.ui.entity;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.ui.attribute.BeanContainer2;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;

class EntityAttributeSelectListener implements Property.ValueChangeListener {
    final EntityPropertiesPanel owner;

    EntityAttributeSelectListener(EntityPropertiesPanel panel) {
        owner = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // The property value is the selected item id, or null when the selection is cleared.
        Object attrId = event.getProperty().getValue();
        if (attrId != null) {
            BeanItem item = ((BeanContainer2) owner.attributeContainer).getItem(attrId);
            AttributePropertiesPanel attrWindow = owner.fieldWindows.get(item);

            // panels are created once per attribute and reused afterwards
            if (attrWindow == null) {
                String staticWindowCaption = owner.getAttributeCaption((Attribute) item.getBean());
                // Computed once and then shared by every panel built afterwards.
                if (owner.columnNames == null)
                    owner.columnNames = owner.entityUtils.getColumnNames(owner.entity);
                attrWindow = new AttributePropertiesPanel(owner.app, owner.project, owner.messages, owner.session,
                        owner.entity, item, owner.messageEditor, owner.metadata,
                        owner.attributes, owner.getAttributeBeans(), owner.columnNames, staticWindowCaption, owner.entityUtils, false);
                attrWindow.applyCaptions("");
                owner.fieldWindows.put(item, attrWindow);
            } else {
                // A cached panel reloads its fields from the bean, because the attribute may have
                // changed since it was last shown.
                attrWindow.refreshFromBean();
            }

            attrWindow.setSizeFull();
            owner.splitPanel.setSecondComponent(attrWindow);
            // For example, the first row disables up and enables down, while a table with a single
            // row disables both.
            owner.upButton.setEnabled(!((BeanContainer2) owner.attributeContainer).isFirstId(attrId));
            owner.downButton.setEnabled(!((BeanContainer2) owner.attributeContainer).isLastId(attrId));
            owner.removeButton.setEnabled(true);
            owner.copyButton.setEnabled(true);

            // The panel turns read-only whenever validateEmbeddedKey(false) returns false.
            attrWindow.setAllReadOnly(!owner.validateEmbeddedKey(false));
        } else {
            // Guarded so removal runs only when a second component is actually present.
            if (owner.splitPanel.getSecondComponent() != null) {
                owner.splitPanel.removeComponent(owner.splitPanel.getSecondComponent());
            }
            owner.upButton.setEnabled(false);
            owner.downButton.setEnabled(false);
            owner.removeButton.setEnabled(false);
            owner.copyButton.setEnabled(false);
        }
    }
}
