/*
 * Deletes the attribute selected in the panel's table. It drops the cached editor and the
 * container row, removes the bean from the panel's attribute list, from the entity and from the
 * model resolver, and strips references to its name. It then clears the editor pane, queues an
 * AttributeRemovedEvent, refreshes the data store field and disables the delete, up and down
 * buttons.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.common.event.AttributeRemovedEvent;
import com.telsaria.studio.common.model.Attribute;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Button;

class RemoveClickListener implements Button.ClickListener {
    final EntityPropertiesPanel panel;

    RemoveClickListener(EntityPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        final Integer value = (Integer) panel.attributeTable.getValue();
        if (value == null)
            return;

        BeanItem item = panel.attributeContainer.getItem(value);
        panel.itemEditors.remove(item);
        panel.attributeContainer.removeItem(value);

        // With no item for the id, only the cache and container removals above take place.
        if (item == null)
            return;

        panel.removeByIdentity(panel.attributes, item.getBean());

        Attribute attribute = (Attribute) item.getBean();
        EntityUtils.removeAttributeReferences(panel.entity, attribute.getName());
        panel.entity.getAttributes().remove(item.getBean());

        if (panel.splitPanel.getSecondComponent() != null) {
            panel.splitPanel.removeComponent(panel.splitPanel.getSecondComponent());
        }
        if (panel.modelResolver.contains(panel.entity, attribute))
            panel.modelResolver.remove(panel.entity, attribute);
        // The removal event is queued in pendingEditors rather than published at this point.
        panel.pendingEditors.add(new AttributeRemovedEvent(attribute, this, null));

        panel.updateDataStoreField();

        panel.setDeleteEnabled(false);
        panel.upButton.setEnabled(false);
        panel.downButton.setEnabled(false);
    }

}
