/*
 * Wraps an entity attribute in a Vaadin bean item and registers extra properties for the join
 * table name and for the name and referenced column of its join and inverse join columns, so form
 * fields can bind to these nested values by their dotted ids.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.NestedMethodProperty;

public class AttributeBeanItemFactory {

    public static BeanItem<EntityAttribute> createBeanItem(EntityAttribute attribute) {
        BeanItem<EntityAttribute> item = new BeanItem<>(attribute);
        // A plain BeanItem exposes only top-level bean properties. NestedMethodProperty walks the
        // dotted path through the getters, so each id stays the same as the path it reads.
        item.addItemProperty("joinTable.name", new NestedMethodProperty(attribute, "joinTable.name"));
        item.addItemProperty("joinTable.joinColumn.name", new NestedMethodProperty(attribute, "joinTable.joinColumn.name"));
        item.addItemProperty("joinTable.joinColumn.referencedColumnName", new NestedMethodProperty(attribute, "joinTable.joinColumn.referencedColumnName"));
        item.addItemProperty("joinTable.inverseJoinColumn.name", new NestedMethodProperty(attribute, "joinTable.inverseJoinColumn.name"));
        item.addItemProperty("joinTable.inverseJoinColumn.referencedColumnName", new NestedMethodProperty(attribute, "joinTable.inverseJoinColumn.referencedColumnName"));
        return item;
    }
}
