/*
 * Supplies the table's edit fields. The name column gets a full-width text field prefilled from
 * the row's name property; every other column gets no field from this factory.
 */
package com.telsaria.studio.ui.ed.unique;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.TableFieldFactory;
import com.vaadin.ui.TextField;

class IndexFieldFactory implements TableFieldFactory {

    final EntityIndexesPanel owner;

    IndexFieldFactory(EntityIndexesPanel panel) {
        owner = panel;
    }

    @Override
    public Field createField(Container container, Object itemId, Object propertyId, Component uiContext) {
        if ("name".equals(propertyId)) {
            final TextField tf = new TextField();
            tf.setImmediate(true);
            // Each field gets a listener bound to its own row, so focusing a name field selects
            // that row.
            tf.addFocusListener(new NameFocusListener(this, itemId));

            Property p = container.getItem(itemId).getItemProperty("name");
            tf.setValue((p != null) ? (String) p.getValue() : null);
            tf.setWidth(100, Sizeable.Unit.PERCENTAGE);

            return tf;
        } else {
            return null;
        }
    }
}
