/*
 * Applies to many-to-many and one-to-one attributes only. It defaults the owner flag to true once
 * the panel has finished initialising. It enables the owner checkbox only when the entity is
 * neither embeddable nor a mapped superclass and the attribute's type is not a BaseEntity.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.base.BaseEntity;

class AttributePropertiesPanel$OwnerSelectionAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$OwnerSelectionAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(String targetPropertyId) {
        if (panel.attributeItem.getCardinality() == EntityAttribute$Cardinality.MANY_TO_MANY ||
                panel.attributeItem.getCardinality() == EntityAttribute$Cardinality.ONE_TO_ONE) {
            // Before initCompleted is set, the owner value loaded into the form is left as it is.
            if (panel.initCompleted) {
                panel.props.setPropertyValue("owner", true);
            }

            if ((panel.entity.isEmbeddable() || panel.entity.isMappedSuperclass()) ||
                    (panel.attributeItem.getType() instanceof BaseEntity)) {
                panel.props.setEnabledField("owner", false);
            } else {
                panel.props.setEnabledField("owner", true);
            }
        }
    }
}
