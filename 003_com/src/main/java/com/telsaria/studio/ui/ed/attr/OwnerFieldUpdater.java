/*
 * Handles only MANY_TO_MANY and ONE_TO_ONE attributes: once initialization is done it sets owner
 * to true, and it locks or unlocks the owner field. All other cardinalities return at once.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

class OwnerFieldUpdater implements PropertyChangeHandler {
    final AttributePropertiesPanel panel;

    OwnerFieldUpdater(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onValueChange(Property property) {
        EntityAttribute attr = panel.attributeItem.getBean();
        if (attr.getCardinality() != EntityAttribute.Cardinality.MANY_TO_MANY
                && attr.getCardinality() != EntityAttribute.Cardinality.ONE_TO_ONE)
            return;

        // While initCompleted is false, the owner value is left as loaded.
        if (panel.initCompleted) {
            FormHelper.setPropertyValue(panel.props.getField("owner"), true);
        }

        // Owner is locked for embeddable or mapped-superclass entities and when the attribute's
        // type is a BaseEntity. Otherwise it is unlocked again, undoing any earlier lock.
        if (panel.entity.isEmbeddable()
                || panel.entity.isMappedSuperclass()
                || attr.getType() instanceof BaseEntity) {
            panel.props.getField("owner").setReadOnly(true);
        } else {
            panel.props.getField("owner").setReadOnly(false);
        }
    }
}
