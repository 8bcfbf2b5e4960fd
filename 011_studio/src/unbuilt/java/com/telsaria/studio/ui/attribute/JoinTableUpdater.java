/*
 * Property listener that keeps the join table of the attribute being edited in step with the
 * form's cardinality and owner fields, writing either a fresh JoinTable or JoinTable.EMPTY to the
 * bean.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.mapping.JoinTable;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

class JoinTableUpdater implements PropertyListener {

    final AttributePropertiesPanel form;

    JoinTableUpdater(AttributePropertiesPanel form) {
        this.form = form;
    }

    // Only the owning side of a many-to-many attribute gets its own join table
    @Override
    public void propertyChanged(Property property) {
        Cardinality cardinality = (Cardinality) form.attributeForm.getField("cardinality").getValue();
        // The cast unboxes the owner value, so a null value here throws NullPointerException.
        boolean owner = (boolean) form.attributeForm.getField("owner").getValue();
        if (Cardinality.MANY_TO_MANY == cardinality) {
            if (owner) {
                ((Attribute)form.attributeItem.getBean()).setJoinTable(new JoinTable());
                // The bean gets a fresh JoinTable first, then the join table fields are cleared,
                // enabled and refilled in that order.
                form.clearJoinTableFields();
                form.enableJoinTableFields();
                form.updateJoinTableFields();
            } else {
                ((Attribute) form.attributeItem.getBean()).setJoinTable(JoinTable.EMPTY);
            }
        } else {
            ((Attribute)form.attributeItem.getBean()).setJoinTable(JoinTable.EMPTY);
            // Unlike the non-owner branch, this path also clears the fields and writes EMPTY
            // through the joinTable item property, so the form holds the same value as the bean.
            form.clearJoinTableFields();
            FormHelper.setPropertyValue(form.attributeItem.getItemProperty("joinTable"), JoinTable.EMPTY);
        }
    }
}
