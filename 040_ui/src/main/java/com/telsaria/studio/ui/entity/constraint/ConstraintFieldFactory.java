/*
 * Builds the editable cells of the index table. Only the "name" column gets an editor: a
 * full-width, immediate text field preloaded with the row's current name. Its focus listener makes
 * that row the table selection.
 */
package com.telsaria.studio.ui.entity.constraint;

import com.telsaria.studio.ui.ed.unique.EntityIndexesPanel;
import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.TableFieldFactory;
import com.vaadin.ui.TextField;

import org.apache.commons.lang.ObjectUtils;

class ConstraintFieldFactory implements TableFieldFactory {

    final EntityIndexesPanel panel;

    ConstraintFieldFactory(EntityIndexesPanel panel) {
        this.panel = panel;
    }

    @Override
    public Field createField(Container container, Object itemId, Object propertyId, Component uiContext) {
        // Returning null for every other column leaves those cells without an editing field.
        if (!"name".equals(propertyId)) {
            return null;
        }
        TextField field = new TextField();
        field.setImmediate(true);
        field.addFocusListener(new NameFocusListener(this, itemId));
        Property nameProperty = container.getItem(itemId).getItemProperty("name");
        // A missing property or a null value gives a null text rather than the word "null",
        // because null is passed as the default to ObjectUtils.toString.
        field.setValue(ObjectUtils.toString(nameProperty == null ? null : nameProperty.getValue(), null));
        field.setWidth(100, Sizeable.Unit.PERCENTAGE);
        return field;
    }
}
