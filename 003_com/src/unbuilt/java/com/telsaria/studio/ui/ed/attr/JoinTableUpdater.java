/*
 * Reads cardinality and owner from the form fields, not from the bean, and rebuilds both the
 * bean's join table and the form's join table fields to match.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.annotation.JoinTable;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

/**
 * Resets the join table on cardinality or owner changes. An owning many-to-many side gets a fresh
 * table. Every other combination gets null.
 */
class JoinTableUpdater implements PropertyChangeHandler {
    final AttributePropertiesPanel panel;

    JoinTableUpdater(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        EntityAttribute.Cardinality cardinality = ((EntityAttribute.Cardinality) panel.props.getField("cardinality").getValue());
        // Unboxing throws NullPointerException if the owner field is empty. The owner is read
        // before the cardinality check, so this applies to every cardinality.
        boolean owner = (boolean) panel.props.getField("owner").getValue();
        if (EntityAttribute.Cardinality.MANY_TO_MANY == cardinality) {
            if (owner) {
                ((EntityAttribute) panel.attributeItem.getBean()).setJoinTable(new JoinTable());
                // The bean already holds its new JoinTable when the fields are refreshed, cleared
                // and given generated names.
                panel.updateJoinTableFields();
                panel.clearJoinTableFields();
                panel.updateJoinTableNames();
            } else {
                ((EntityAttribute) panel.attributeItem.getBean()).setJoinTable(null);
            }
        } else {
            ((EntityAttribute) panel.attributeItem.getBean()).setJoinTable(null);
            panel.updateJoinTableFields();
            // Outside MANY_TO_MANY, the joinTable item property is also set to null after the
            // fields are refreshed. The non-owner branch above only clears the bean.
            FormHelper.setPropertyValue(panel.attributeItem.getItemProperty("joinTable"), null);
        }
    }
}
