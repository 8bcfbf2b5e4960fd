/*
 * Reacts to selection changes in the attributes table. A non-null selection shows that attribute's
 * properties editor in the split panel's second slot. The editor is built once and cached in the
 * panel's itemEditors map under its bean item, or the cached editor is refreshed. The listener
 * then enables edit and delete, and sets up and down from the item's position. A null selection
 * empties the second slot and disables all four buttons.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.attribute.AttributeContainer;
import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.util.BeanItem;

class AttributeSelectionListener implements ValueChangeListener {
    final EntityPropertiesPanel panel;

    AttributeSelectionListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(final Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();
        if (value != null) {
            BeanItem<Attribute> item = ((AttributeContainer) panel.attributeContainer).getItem(value);
            // A cache hit needs the container to return an item that matches, as a map key, the
            // one stored when the editor was built.
            AttributePropertiesPanel attributePropertiesPanel = panel.itemEditors.get(item);
            if (attributePropertiesPanel == null) {
                String contextCaption = panel.getDisplayName(item.getBean());
                // Extra properties are fetched lazily on the first build and then shared by every
                // editor built afterwards.
                if (panel.extraProperties == null)
                    panel.extraProperties = panel.entityHelper.getExtraProperties(panel.entity);
                attributePropertiesPanel = new AttributePropertiesPanel(panel.app, panel.project, panel.messages,
                        panel.controller, panel.entity,
                        item, panel.sessionContext, panel.dataManager, panel.attributes, panel.getTableAttributes(), panel.extraProperties, contextCaption, false);
                // The editor is initialised before it is cached, so later selections of the same
                // item only call refresh.
                attributePropertiesPanel.init("");
                panel.itemEditors.put(item, attributePropertiesPanel);
            } else {
                attributePropertiesPanel.refresh();
            }
            attributePropertiesPanel.setSizeFull();
            panel.splitPanel.setSecondComponent(attributePropertiesPanel);
            // Up is enabled unless the item is first, and down unless it is last.
            panel.upButton.setEnabled(!((AttributeContainer) panel.attributeContainer).isFirstId(value));
            panel.downButton.setEnabled(!((AttributeContainer) panel.attributeContainer).isLastId(value));
            panel.deleteButton.setEnabled(true);
            panel.editButton.setEnabled(true);
        } else {
            // The check avoids removing a component when the pane is already empty.
            if (panel.splitPanel.getSecondComponent() != null) {
                panel.splitPanel.removeComponent(panel.splitPanel.getSecondComponent());
            }
            panel.upButton.setEnabled(false);
            panel.downButton.setEnabled(false);
            panel.deleteButton.setEnabled(false);
            panel.editButton.setEnabled(false);
        }
    }
}
