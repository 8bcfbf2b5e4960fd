/*
 * Wraps an attribute in a bean item and adds five nested properties for the join table name and
 * for the name and referenced column name of its join and inverse join columns, so form fields can
 * bind to them by dotted key.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.common.model.Attribute;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.NestedMethodProperty;

public class JoinTableItems {

    public static BeanItem<Attribute> createJoinTableItem(Attribute attribute) {
        BeanItem<Attribute> item = new BeanItem<>(attribute);

        // Each key equals its nested path, so a field bound to "joinTable.name" reads and writes
        // the join table's name through its getter and setter chain.
        item.addItemProperty("joinTable.name", new NestedMethodProperty(attribute, "joinTable.name"));
        item.addItemProperty("joinTable.joinColumn.name", new NestedMethodProperty(attribute, "joinTable.joinColumn.name"));
        item.addItemProperty("joinTable.joinColumn.referencedColumnName",
                new NestedMethodProperty(attribute, "joinTable.joinColumn.referencedColumnName"));
        item.addItemProperty("joinTable.inverseJoinColumn.name",
                new NestedMethodProperty(attribute, "joinTable.inverseJoinColumn.name"));
        item.addItemProperty("joinTable.inverseJoinColumn.referencedColumnName",
                new NestedMethodProperty(attribute, "joinTable.inverseJoinColumn.referencedColumnName"));

        return item;
    }
}
