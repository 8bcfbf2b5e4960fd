/*
 * Adjusts the cardinality combo box when the fired property becomes COMPOSITION: ONE_TO_MANY is
 * removed if the attribute's type is a BaseEntity and added back otherwise.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.intellij.ui.propertyform.FormComboBox;

/**
 * Defines that available cardinality options depend on the entity type.
 */
class AttributePropertiesPanel$InitCompositionAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$InitCompositionAction(AttributePropertiesPanel attributePropertiesPanel) {
        this.panel = attributePropertiesPanel;
    }

    @Override
    public void fire(String propertyId) {
        Object type = panel.props.getPropertyValue(propertyId);

        // The combo box is fetched and cast before the mapping check, so the cast runs even when
        // the action returns early.
        FormComboBox cardinalityComboBox = (FormComboBox)
                panel.props.getField("cardinality");

        // Any other mapping type leaves the options untouched, so a ONE_TO_MANY removed earlier
        // stays removed until composition is chosen again with a non-BaseEntity type.
        if (type != EntityAttribute$MappingType.COMPOSITION) {
            return;
        }

        Datatype valueObj = (Datatype) panel.props.getPropertyValue("type");
        // For example, composition with a BaseEntity type drops ONE_TO_MANY, and composition with
        // any other datatype, null included, restores it.
        if (valueObj instanceof BaseEntity) {
            cardinalityComboBox.removeElement(EntityAttribute$Cardinality.ONE_TO_MANY);
        } else {
            cardinalityComboBox.addElement(EntityAttribute$Cardinality.ONE_TO_MANY);
        }
    }
}
