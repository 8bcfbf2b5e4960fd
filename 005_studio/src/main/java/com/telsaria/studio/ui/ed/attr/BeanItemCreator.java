/*
 * Wraps an EntityAttribute in a Vaadin BeanItem and adds five nested properties that reach into
 * its join table and that table's two join columns. Form fields can then bind to those nested
 * values by path.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.NestedMethodProperty;

public class BeanItemCreator {
    public static BeanItem<EntityAttribute> create(EntityAttribute attr) {
        BeanItem<EntityAttribute> bean = new BeanItem<>(attr);
        // Each property id is the same string as its nested getter path, so a field bound by that
        // id reads and writes through the getter chain on attr itself.
        bean.addItemProperty("joinTable.name", new NestedMethodProperty(attr, "joinTable.name"));
        bean.addItemProperty("joinTable.joinColumn.name", new NestedMethodProperty(attr, "joinTable.joinColumn.name"));
        bean.addItemProperty("joinTable.joinColumn.referencedColumnName", new NestedMethodProperty(attr, "joinTable.joinColumn.referencedColumnName"));
        bean.addItemProperty("joinTable.inverseJoinColumn.name", new NestedMethodProperty(attr, "joinTable.inverseJoinColumn.name"));
        bean.addItemProperty("joinTable.inverseJoinColumn.referencedColumnName", new NestedMethodProperty(attr, "joinTable.inverseJoinColumn.referencedColumnName"));
        return bean;
    }
}
