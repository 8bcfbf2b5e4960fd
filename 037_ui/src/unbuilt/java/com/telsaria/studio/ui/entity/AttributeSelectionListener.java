/*
 * Reacts to selection changes in the attribute list of an AttributeEditorWindow. It shows the
 * selected attribute's properties panel in the window's split panel and updates the toolbar
 * buttons. Panels are cached per BeanItem in the owner's panels map, so each attribute's panel is
 * built once and refreshed on later selections. The listener reads and writes the owner's
 * package-visible fields directly, and creates the owner's field registry on first use.
 */
package com.telsaria.studio.ui.entity;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.ui.attribute.form.IdContainer;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.util.BeanItem;

class AttributeSelectionListener implements ValueChangeListener {
    final AttributeEditorWindow owner;

    AttributeSelectionListener(AttributeEditorWindow attributes) {
        this.owner = attributes;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        // The property value is an item id of idContainer; null means the selection was cleared.
        Object id = event.getProperty().getValue();
        if (id != null) {
            BeanItem<Attribute> item = ((IdContainer)owner.idContainer).getItem(id);
            AttributePropertiesPanel propertiesPanel = owner.panels.get(item);
            if (propertiesPanel == null) {
                String entityJavaClassName = AttributeEditorWindow.buildAttributeName(owner, item.getBean());
                // The registry is created once, on the first panel built, and the same instance is
                // then passed to every later panel.
                if (owner.fieldRegistry == null) {
                    owner.fieldRegistry = owner.registryProvider.createFieldRegistry(owner.classNameField);
                }
                propertiesPanel = new AttributePropertiesPanel(owner.entity, owner.app,
                        owner.project, owner.dataSource, owner.classNameField, item,
                        owner.formWidth, owner.formHeight, owner.formFactory, owner.getDataTypes(),
                        owner.fieldRegistry, entityJavaClassName, owner.registryProvider, false);
                propertiesPanel.init("");
                owner.panels.put(item, propertiesPanel);
            } else {
                // A cached panel is refreshed rather than rebuilt, so its state is kept but it
                // reflects later changes.
                propertiesPanel.refresh();
            }

            propertiesPanel.setSizeFull();

            owner.splitPanel.setSecondComponent(propertiesPanel);

            // Move buttons are disabled at the ends of the list: the first id can only move down
            // and the last only up.
            owner.moveUpButton.setEnabled(!((IdContainer)owner.idContainer).isFirstId(id));
            owner.moveDownButton.setEnabled(!((IdContainer)owner.idContainer).isLastId(id));
            owner.deleteButton.setEnabled(true);
            owner.saveButton.setEnabled(true);
        } else {
            // With nothing selected the properties panel is removed and every action button is
            // disabled.
            if (owner.splitPanel.getSecondComponent() != null) {
                owner.splitPanel.removeComponent(owner.splitPanel.getSecondComponent());
            }

            owner.moveUpButton.setEnabled(false);
            owner.moveDownButton.setEnabled(false);
            owner.deleteButton.setEnabled(false);
            owner.saveButton.setEnabled(false);
        }
    }
}
