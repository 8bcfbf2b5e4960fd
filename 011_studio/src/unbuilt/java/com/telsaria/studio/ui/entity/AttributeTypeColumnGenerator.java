/*
 * Generates the cells of an attribute table's type column as labels showing each attribute's type
 * caption. The caption is looked up in the owning entity panel's attribute container, not in the
 * table passed in. Each new label gets a TypeChangeListener on the row's "type" property. Any
 * TypeChangeListener already on that property is removed first, so regenerating a cell leaves one
 * such listener per row instead of piling them up.
 */
package com.telsaria.studio.ui.entity;

import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.attribute.BeanContainer2;
import com.vaadin.data.Property;
import com.vaadin.data.util.AbstractProperty;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

class AttributeTypeColumnGenerator implements Table.ColumnGenerator {
    /**
     * Panel whose attributeContainer holds the Attribute beans behind each table row.
     */
    final EntityPropertiesPanel owner;

    AttributeTypeColumnGenerator(EntityPropertiesPanel panel) {
        owner = panel;
    }

    public  Component createLabel(final Table source, final Object itemId, Object columnId) {
        @SuppressWarnings("all")
        final Label label = new Label();
        // The table's type property is used only to register the listener; the label text comes
        // from getTypeCaption.
        Property property = source.getContainerProperty(itemId, "type");

        // A missing row or bean gives a null caption here.
        label.setValue(getTypeCaption(itemId));

        if (property instanceof AbstractProperty) {
            final AbstractProperty ap = (AbstractProperty) property;
            // drop listeners left by earlier labels of this cell
            final List<Property.ValueChangeListener> curListeners =
                    new ArrayList(ap.getListeners(Field.ValueChangeEvent.class));
            for (Property.ValueChangeListener curListener: curListeners) {
                if (curListener instanceof TypeChangeListener) {
                    ap.removeValueChangeListener(curListener);
                }
            }
            // The new listener receives this generator, the label just built and the row id.
            ap.addValueChangeListener(new TypeChangeListener(this, label, itemId));
        }

        return  label;
    }

    @Nullable
    final String getTypeCaption(Object itemId) {
        final BeanItem item = ((BeanContainer2) owner.attributeContainer).getItem(itemId);
        if (item != null) {
            Attribute attr = (Attribute) item.getBean();
            if (attr != null) {
                if (attr.getMappingType() == MappingType.ENUM && attr.getType() instanceof Enum) {
                    return ((Enum) attr.getType()).getClassName();
                } else {
                    return ObjectUtils.toString(attr.getType());
                }
            }
        }

        return null;
    }

    @Override
    public Object generateCell(final Table source,
                               final Object itemId, Object columnId) {
        // A fresh label is built on every call, so the listener swap in createLabel repeats each
        // time the table regenerates the cell.
        return createLabel(source, itemId, columnId);
    }
}
