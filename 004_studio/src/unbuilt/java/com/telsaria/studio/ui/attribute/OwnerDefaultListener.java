/*
 * Once the panel is initialized, any change sets owner to true for MANY_TO_MANY and ONE_TO_MANY
 * attributes. The owner field is then locked when the attribute's type is a DerivedEntity and left
 * editable otherwise. Other cardinalities are not touched.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.derived.DerivedEntity;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;

class OwnerDefaultListener implements PropertyListener {

    final AttributePropertiesPanel $host;

    OwnerDefaultListener(AttributePropertiesPanel panel) {
        $host = panel;
    }

    @Override
    public void propertyChanged(Property property) {
        // Until $host.initialized is true, no default is applied, so changes fired earlier leave
        // the owner value as it was.
        if (!$host.initialized)
            return;

        Attribute attributeCard = (Attribute) $host.beanItem.getBean();
        if (attributeCard.getCardinality() == Cardinality.MANY_TO_MANY ||
                attributeCard.getCardinality() == Cardinality.ONE_TO_MANY) {
            FormHelper.setPropertyValue($host.attributeForm.getField("owner"), true);
            if (attributeCard.getType() != null && attributeCard.getType() instanceof DerivedEntity) {
                $host.attributeForm.getField("owner").setReadOnly(true);
            } else {
                $host.attributeForm.getField("owner").setReadOnly(false);
            }
        }
    }
}
