/*
 * Shows the lookup type field only for many-to-one attributes and for one-to-one attributes whose
 * mapping is not composition.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;

public class LookupTypeAction implements PropertyAction {
    private final AttributeForm props;

    public LookupTypeAction(AttributeForm props) {
        this.props = props;
    }

    @Override
    public void fire(String propertyName) {
        EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) props.getPropertyValue("cardinality");
        // For example, one-to-one with association shows the field, one-to-one with composition
        // hides it, and a null cardinality hides it.
        props.setVisibleField("lookupType",
                (cardinality == EntityAttribute.Cardinality.ONE_TO_ONE && props.getPropertyValue("mappingType") != EntityAttribute.MappingType.COMPOSITION) ||
                        cardinality == EntityAttribute.Cardinality.MANY_TO_ONE);
    }
}
