package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatypes$CollectionDatatype;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

/**
 * Shows the orderBy field only for List collections.
 */
class AttributePropertiesPanel$CollectionChangeAction implements PropertyAction {
    private Form form;
    final AttributePropertiesPanel panel;

    public AttributePropertiesPanel$CollectionChangeAction(AttributePropertiesPanel panel, Form form) {
        this.panel = panel;
        this.form = form;
    }

    public void fire(Property property) {
        // Transient attributes are skipped, and their orderBy field stays as it is.
        if (!this.panel.isTransientField()) {
            Datatypes$CollectionDatatype newValue = (Datatypes$CollectionDatatype) property.getValue();
            Field orderByField = this.form.getField("orderBy");
            if (Datatypes$CollectionDatatype.List.equals(newValue)) {
                this.panel.props.setVisibleField(orderByField, true);
            } else {
                this.panel.props.setVisibleField(orderByField, false);
                // Clearing the hidden field means an orderBy set while the collection was a List
                // does not stay behind.
                FormHelper.setPropertyValue(orderByField, (Object) null);
            }

        }
    }
}
