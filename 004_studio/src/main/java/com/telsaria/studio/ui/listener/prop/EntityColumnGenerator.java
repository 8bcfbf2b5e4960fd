/*
 * Fills a generated table column: each cell becomes a label showing the Entity bean stored under
 * that row's item id in the owner's beans container.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

class EntityColumnGenerator implements Table.ColumnGenerator {
    final EntityListenerPropertiesPanel owner;

    EntityColumnGenerator(EntityListenerPropertiesPanel entityListenerPropertiesPanel) {
        owner = entityListenerPropertiesPanel;
    }

    /**
     * Returns an empty label when the container has no item for the id, so an unknown row still
     * renders a cell.
     */
    public Component createLabel(Table table, Object itemId, Object columnId) {
        BeanItem<Entity> beanItem = owner.beans.getItem(itemId);
        if (beanItem != null) {
            Entity entity = beanItem.getBean();
            return new Label(entity.toString());
        } else {
            return new Label();
        }
    }

    @Override
    public Object generateCell(Table table, Object o, Object o1) {
        return createLabel(table, o, o1);
    }
}
