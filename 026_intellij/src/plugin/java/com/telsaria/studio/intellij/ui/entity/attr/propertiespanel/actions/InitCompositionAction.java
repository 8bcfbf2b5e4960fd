/*
 * Adjusts the cardinality choices when the mapping type becomes composition: a composition to an
 * entity type loses one-to-many, and any other type gets it back.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory.CardinalityField;

public class InitCompositionAction implements PropertyAction {
    private final AttributeForm props;

    public InitCompositionAction(AttributeForm props) {
        this.props = props;
    }

    @Override
    public void fire(String propertyName) {
        // Comparing by reference is enough for enum constants, and any mapping other than
        // composition leaves the list untouched.
        if (props.getPropertyValue(propertyName) != EntityAttribute.MappingType.COMPOSITION)
            return;

        CardinalityField field = props.getFieldNN("cardinality");

        // A null type fails the instanceof check and lands in the add branch.
        if ((Datatype) props.getPropertyValue("type") instanceof BaseEntity) {
            field.removeCardinality(EntityAttribute.Cardinality.ONE_TO_MANY);
        } else {
            field.addCardinality(EntityAttribute.Cardinality.ONE_TO_MANY);
        }
    }
}
