/*
 * When fired for a many-to-many or one-to-one attribute, makes the form default to the owning side
 * and decides whether the user may change that. Other cardinalities leave the form unchanged.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;

public class OwnerSelectionAction implements PropertyAction {
    private final AttributePropertiesPanel panel;
    private final EntityAttributeBean attributeItem;
    private final AttributeForm props;
    private final EntityModel entity;

    public OwnerSelectionAction(AttributePropertiesPanel panel,
                                EntityAttributeBean attributeItem,
                                AttributeForm props,
                                EntityModel entity) {
        this.panel = panel;
        this.attributeItem = attributeItem;
        this.props = props;
        this.entity = entity;
    }

    @Override
    public void fire(String propertyId) {
        if (attributeItem.getCardinality() == EntityAttribute.Cardinality.MANY_TO_MANY
                || attributeItem.getCardinality() == EntityAttribute.Cardinality.ONE_TO_ONE) {
            // The owner value is forced to true only after the panel has finished initializing, so
            // values loaded into the form during setup are not overwritten.
            if (panel.isInitCompleted()) {
                props.setPropertyValue("owner", true);
            }
            // Ownership is locked when the declaring entity is embeddable or a mapped superclass,
            // or when the target type is a BaseEntity; in every other case the checkbox is
            // editable.
            if (entity.isEmbeddable()
                    || entity.isMappedSuperclass()
                    || attributeItem.getType() instanceof BaseEntity) {
                props.setEnabledField("owner", false);
            } else {
                props.setEnabledField("owner", true);
            }
        }
    }
}
