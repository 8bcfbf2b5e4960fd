/*
 * Deletes the attribute selected in the panel's table, asking for confirmation first when other
 * attributes of the entity name it among their related properties; with no selection or a refused
 * modification nothing happens.
 */
package com.telsaria.studio.ui.ed.prop;

import com.google.common.base.Joiner;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;

import java.util.List;
import java.util.stream.Collectors;

class DeleteAttributeClickListener implements ClickListener {
    final EntityPropertiesPanel window;

    DeleteAttributeClickListener(EntityPropertiesPanel panel) {
        window = panel;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        Integer itemId = (Integer) window.attributesTable.getValue();

        // Both checks run before the container is read, so getItem never receives a null id.
        if (itemId == null || !window.checkModifyAttributes(true)) {
            return;
        }

        BeanItem<EntityAttribute> item = window.attrs.getItem(itemId);
        EntityAttribute attribute = item.getBean();

        // Collects the names of entity attributes whose related-property list contains this
        // attribute's name; if "total" relates to "price", deleting "price" yields ["total"].
        List<String> relatedNames = window.entity.getAttributes().stream()
                .filter(attribute1 -> attribute1.getMetaPropertyRelatedProperties().contains(attribute.getName()))
                .map(Attribute::getName)
                .collect(Collectors.toList());

        if (!relatedNames.isEmpty()) {
            window.app.showConfirmDialog(window.msg.format("EntityPropertiesPanel.deleteRelatedAttribute",
                            Joiner.on(", ").join(relatedNames)),
                    confirmed -> {
                        if (confirmed) {
                            window.deleteAttribute(itemId, item);
                        }
                    });
        } else {
            window.deleteAttribute(itemId, item);
        }
    }
}
