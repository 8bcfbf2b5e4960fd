/*
 * Reacts to a selection change in the attributes table. For a selected, editable attribute it
 * shows that attribute's properties panel in the second half of the split panel, either creating
 * and caching a new panel or refreshing the cached one, and then sets the move, delete and copy
 * buttons. Otherwise it clears the second half and disables delete and copy.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.ui.ed.attr.AttributeBeanContainer;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.util.BeanItem;

class AttributeSelectionListener implements ValueChangeListener {

    final EntityPropertiesPanel window;

    AttributeSelectionListener(EntityPropertiesPanel panel) {
        window = panel;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        Object itemId = event.getProperty().getValue();

        // A null selection and a non-editable attribute both take the else branch; the item is
        // fetched once here for the check and again below.
        if (itemId != null && window.isAttributeEditable(((AttributeBeanContainer) window.attributeContainer)
                .getItem(itemId).getBean())) {

            BeanItem<EntityAttribute> item = ((AttributeBeanContainer) window.attributeContainer).getItem(itemId);
            // Editors are cached per BeanItem, so reselecting a row reuses its panel and only
            // refreshes it.
            AttributePropertiesPanel attributeWindow = window.attributeEditors.get(item);
            if (attributeWindow == null) {
                String attributeCaption = window.getAttributeCaption(item.getBean());
                // Property names are collected once per panel and shared by every editor created
                // afterwards.
                if (window.propertyNames == null) {
                    window.propertyNames = window.entityHelper.collectPropertyNames(window.entity);
                }
                attributeWindow = new AttributePropertiesPanel(window.app, window.project, window.messages, window.eventBus, window.entity, item,
                        window.modelListener, window.workspace, window.attributes, window.getAttributeBeans(),
                        window.propertyNames, attributeCaption, window.entityHelper, false);
                attributeWindow.initialize("");
                window.attributeEditors.put(item, attributeWindow);
            } else {
                attributeWindow.refresh();
            }
            attributeWindow.setSizeFull();
            window.splitPanel.setSecondComponent(attributeWindow);
            window.upButton.setEnabled(!((AttributeBeanContainer) window.attributeContainer).isFirstId(itemId));
            window.downButton.setEnabled(!((AttributeBeanContainer) window.attributeContainer).isLastId(itemId));
            window.deleteButton.setEnabled(true);
            window.copyButton.setEnabled(true);

            // A failed embedded-key check leaves the editor visible but read-only.
            if (!window.checkNoEmbeddedKeyUsage(false)) {
                attributeWindow.setReadOnlyMode(true);
            }
        } else {
            if (window.splitPanel.getSecondComponent() != null) {
                window.splitPanel.removeComponent(window.splitPanel.getSecondComponent());
            }
            // For a non-editable selection the move buttons still follow the row position; with no
            // selection both are disabled.
            window.upButton.setEnabled(itemId != null && !((AttributeBeanContainer) window.attributeContainer).isFirstId(itemId));
            window.downButton.setEnabled(itemId != null && !((AttributeBeanContainer) window.attributeContainer).isLastId(itemId));
            window.deleteButton.setEnabled(false);
            window.copyButton.setEnabled(false);
        }
    }
}
