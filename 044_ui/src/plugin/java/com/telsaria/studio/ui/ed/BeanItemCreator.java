/*
 * Builds a Vaadin BeanItem for an entity attribute. Besides the bean's own properties, the item
 * exposes five dotted paths into the join table, its join column and its inverse join column as
 * nested properties, so fields can bind to those values directly. CustomBeanContainer uses it for
 * every EntityAttribute bean it wraps.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.NestedMethodProperty;

public class BeanItemCreator {
    public static BeanItem<EntityAttribute> create(EntityAttribute attribute){
        BeanItem<EntityAttribute> bc = new BeanItem(attribute);
        bc.addItemProperty("joinTable.name", new NestedMethodProperty(attribute, "joinTable.name"));
        bc.addItemProperty("joinTable.joinColumn.name", new NestedMethodProperty(attribute, "joinTable.joinColumn.name"));
        bc.addItemProperty("joinTable.joinColumn.referencedColumnName",
                new NestedMethodProperty(attribute, "joinTable.joinColumn.referencedColumnName"));

        bc.addItemProperty("joinTable.inverseJoinColumn.name",
                new NestedMethodProperty(attribute, "joinTable.inverseJoinColumn.name"));
        bc.addItemProperty("joinTable.inverseJoinColumn.referencedColumnName",
                new NestedMethodProperty(attribute, "joinTable.inverseJoinColumn.referencedColumnName"));

        return bc;
    }
}
