/*
 * Enables the owner field when the watched property's value is null and disables it for any other
 * value. Many-to-many attributes are skipped, with one exception. When both this attribute and its
 * many-to-many inverse attribute named by mappedBy are non-owners, the field is always enabled.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.ui.common.PropertyListener;
import com.vaadin.data.Property;

class OwnerToggleListener implements PropertyListener {

    final AttributePropertiesPanel $host;

    OwnerToggleListener(AttributePropertiesPanel panel) {
        $host = panel;
    }

    @Override
    public void propertyChanged(Property property) {
        Attribute attribute = (Attribute) $host.beanItem.getBean();

        Attribute inverseAttribute = null;
        // The inverse attribute is looked up only when the type is an Entity and mappedBy is set;
        // otherwise it stays null and the restricted case cannot apply.
        if (attribute.getType() instanceof Entity) {
            Entity classModel = (Entity) attribute.getType();
            if (attribute.getMappedBy() != null) {
                inverseAttribute = classModel.findAttribute(attribute.getMappedBy());
            }
        }
        boolean restrictedCase = false;
        if (inverseAttribute != null && inverseAttribute.getCardinality() == Cardinality.MANY_TO_MANY &&
                !inverseAttribute.isOwner() && !attribute.isOwner()) {
            restrictedCase = true;
        }
        // Many-to-many attributes leave the owner field state untouched here, except in the restricted case.
        if (attribute.getCardinality() == Cardinality.MANY_TO_MANY && !restrictedCase)
            return;
        if (property.getValue() == null || restrictedCase) {
            $host.attributeForm.getField("owner").setEnabled(true);
        } else {
            $host.attributeForm.getField("owner").setEnabled(false);
        }
    }
}
