/*
 * Reacts to a cardinality change on an entity-typed attribute. For MANY_TO_ONE and ONE_TO_ONE it
 * refreshes the panel's visible-column field for the target entity. In every case it then updates
 * the on-delete-inverse field for the current type.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;

public class CardinalityChangeAction implements PropertyAction {
    private AttributePropertiesPanel panel;
    private AttributeForm props;

    public CardinalityChangeAction(AttributePropertiesPanel panel, AttributeForm props) {
        this.panel = panel;
        this.props = props;
    }

    @Override
    public void fire(String changedPropertyId) {
        final Object type = props.getPropertyValue("type");
        if (type instanceof Entity) {
            final EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) props.getPropertyValue(changedPropertyId);
            if (cardinality == EntityAttribute.Cardinality.MANY_TO_ONE || cardinality == EntityAttribute.Cardinality.ONE_TO_ONE) {
                panel.updateVisibleColumnField((Entity) type, props);
            }
        }
        // Runs for any type, not only entities. The value of "type" must be a Datatype or null, or
        // the cast throws ClassCastException.
        panel.changeOnDeleteInverseField((Datatype) type);
    }
}
