package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

/**
 * When cardinality is MANY_TO_MANY or ONE_TO_ONE, sets "owner" checkbox to true
 * after initialization and makes it read-only where ownership can't be changed
 *
 */
class AttributePropertiesPanel$OwnerSelectionAction implements PropertyAction {
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$OwnerSelectionAction(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void fire(Property ds) {
        EntityAttribute attribute = panel.attributeItem.getBean();

        // Other cardinalities leave the owner checkbox untouched.
        if (attribute.getCardinality() == Cardinality.MANY_TO_MANY
                || attribute.getCardinality() == Cardinality.ONE_TO_ONE) {
            // Owner defaults to true only after init, so loading an existing attribute keeps its
            // stored value.
            if (panel.initCompleted) {
                FormHelper.setPropertyValue(panel.props.getField("owner"), true);
            }
            // Ownership is fixed for embeddable entities, mapped superclasses, and types that are
            // BaseEntity. The read-only state is recomputed on every fire.
            if (panel.entity.isEmbeddable() || panel.entity.isMappedSuperclass() || attribute.getType() instanceof BaseEntity) {
                panel.props.getField("owner").setReadOnly(true);
            } else {
                panel.props.getField("owner").setReadOnly(false);
            }
        }
    }
}
