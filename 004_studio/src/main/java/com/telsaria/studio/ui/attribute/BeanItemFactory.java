/*
 * Wraps an Attribute in a Vaadin BeanItem and adds five nested join-table properties to it. Form
 * fields can then bind, through dotted paths, to the join table name and to the name and
 * referenced column of both join columns.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.common.model.Attribute;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.NestedMethodProperty;

public class BeanItemFactory {

    public static BeanItem<Attribute> create(Attribute attribute) {
        BeanItem<Attribute> beanItem = new BeanItem<>(attribute);
        // Each nested path is registered by hand because a plain BeanItem exposes only the bean's
        // top-level properties.
        beanItem.addItemProperty("joinTable.name", new NestedMethodProperty(attribute, "joinTable.name"));
        beanItem.addItemProperty("joinTable.joinColumn.name", new NestedMethodProperty(attribute, "joinTable.joinColumn.name"));
        beanItem.addItemProperty("joinTable.joinColumn.referencedColumnName", new NestedMethodProperty(attribute, "joinTable.joinColumn.referencedColumnName"));
        beanItem.addItemProperty("joinTable.inverseJoinColumn.name", new NestedMethodProperty(attribute, "joinTable.inverseJoinColumn.name"));
        beanItem.addItemProperty("joinTable.inverseJoinColumn.referencedColumnName", new NestedMethodProperty(attribute, "joinTable.inverseJoinColumn.referencedColumnName"));
        return beanItem;
    }
}
