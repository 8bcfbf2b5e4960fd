/*
 * Shows or hides the form's "unique" checkbox based on the attribute's mapping type, cardinality
 * and owner flag. Whenever the checkbox is hidden, its value is also cleared.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;

public class UpdateUniqueVisibleAction implements PropertyAction {
    private AttributeForm props;

    public UpdateUniqueVisibleAction(AttributeForm props) {
        this.props = props;
    }

    @Override
    public void fire(String propertyName) {
        EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) props.getPropertyValue("mappingType");
        EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) props.getPropertyValue("cardinality");
        boolean isOwner = Boolean.TRUE.equals(props.getPropertyValue("owner"));

        // DATATYPE and ENUM always keep the checkbox. ASSOCIATION or COMPOSITION keep it only when
        // cardinality is set and not many, and a ONE_TO_ONE must also be the owner. For example, a
        // COMPOSITION with ONE_TO_ONE and owner false hides it, and so does a null mapping type.
        if (mappingType == EntityAttribute.MappingType.DATATYPE || mappingType == EntityAttribute.MappingType.ENUM ||
                ((mappingType == EntityAttribute.MappingType.ASSOCIATION || mappingType == EntityAttribute.MappingType.COMPOSITION) &&
                        (cardinality != null) && (!cardinality.isMany() && !(cardinality == EntityAttribute.Cardinality.ONE_TO_ONE && !isOwner)))) {
            props.setVisibleField("unique", true);
        } else {
            // The value is reset before hiding so that a hidden checkbox cannot leave unique set
            // to true in the model.
            props.setPropertyValue("unique", false);
            props.setVisibleField("unique", false);
        }
    }
}
