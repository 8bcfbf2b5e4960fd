/*
 * Renders the className column of the panel's entity table as a Label holding each entity's
 * toString. A row id with no item in the owner's container gets an empty Label instead of failing.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.common.model.Entity;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

class EntityColumnGenerator implements Table.ColumnGenerator {
    final EntityListenerPropertiesPanel owner;

    EntityColumnGenerator(EntityListenerPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public Component generateCell(Table table, Object rowId, Object columnId) {
        BeanItem beanItem = owner.entityContainer.getItem(rowId);
        if (beanItem != null) {
            Entity entity = (Entity) beanItem.getBean();
            return new Label(entity.toString());
        }
        return new Label();
    }
}
