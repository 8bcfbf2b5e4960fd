/*
 * Wraps an Attribute in a Vaadin BeanItem and adds nested properties for the join table's name and
 * for the name and referenced column of both join columns. Form fields can then bind to these
 * values by dotted property ids.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.common.model.Attribute;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.NestedMethodProperty;

public class JoinTableItems {
    /**
     * Each property id equals its nested path. A field bound to joinTable.joinColumn.name
     * therefore reads and writes through the getter chain joinTable, joinColumn, name of the given
     * attribute.
     */
    public static BeanItem<Attribute> createJoinTableItem(Attribute attribute) {
        BeanItem<Attribute> item = new BeanItem<>(attribute);
        item.addItemProperty("joinTable.name",
                new NestedMethodProperty(attribute, "joinTable.name"));

        item.addItemProperty("joinTable.joinColumn.name",
                new NestedMethodProperty(attribute, "joinTable.joinColumn.name"));
        item.addItemProperty("joinTable.joinColumn.referencedColumnName",
                new NestedMethodProperty(attribute, "joinTable.joinColumn.referencedColumnName"));

        item.addItemProperty("joinTable.inverseJoinColumn.name",
                new NestedMethodProperty(attribute, "joinTable.inverseJoinColumn.name"));
        item.addItemProperty("joinTable.inverseJoinColumn.referencedColumnName",
                new NestedMethodProperty(attribute, "joinTable.inverseJoinColumn.referencedColumnName"));

        return item;
    }
}
