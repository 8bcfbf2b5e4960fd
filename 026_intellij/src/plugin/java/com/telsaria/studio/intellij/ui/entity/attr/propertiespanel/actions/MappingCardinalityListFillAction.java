/*
 * Rebuilds the cardinality choices from the mapping type. Composition removes many-to-many and
 * many-to-one, and any other mapping adds them back, while one-to-many and one-to-one are added in
 * every case. Embeddable and mapped-superclass entities are skipped entirely.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory.CardinalityField;

public class MappingCardinalityListFillAction implements PropertyAction {

    private final EntityModel entity;
    private final AttributeForm props;

    public MappingCardinalityListFillAction(EntityModel entity, AttributeForm props) {
        this.entity = entity;
        this.props = props;
    }

    @Override
    public void fire(String propertyName) {
        if (entity.isEmbeddable() || entity.isMappedSuperclass())
            return;

        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) props.getPropertyValue(propertyName);

        CardinalityField field = props.getFieldNN("cardinality");
        if (mappingType == EntityAttribute.MappingType.COMPOSITION) {
            field.removeCardinality(EntityAttribute.Cardinality.MANY_TO_MANY, EntityAttribute.Cardinality.MANY_TO_ONE);
        } else {
            field.addCardinality(EntityAttribute.Cardinality.MANY_TO_MANY, EntityAttribute.Cardinality.MANY_TO_ONE);
        }
        // Re-adding one-to-many here undoes a removal by InitCompositionAction, so when both run
        // on a mapping change their order decides whether it stays.
        field.addCardinality(EntityAttribute.Cardinality.ONE_TO_MANY, EntityAttribute.Cardinality.ONE_TO_ONE);
    }
}
