/*
 * Keeps the form's unique field in step with the mapping type, cardinality and owner fields.
 * Unique stays editable for datatype or enum mappings, and for an association or composition whose
 * cardinality is known and not many; one-to-one also needs the owning side. In every other case
 * the field is set to false and disabled.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

class ConstraintUniqueUpdater implements PropertyListener {
    final AttributePropertiesPanel owner;

    ConstraintUniqueUpdater(AttributePropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void updateUnique(Property property) {
        MappingType mapping = (MappingType) owner.attributeForm.getField("mappingType").getValue();
        Cardinality cardinality = (Cardinality) owner.attributeForm.getField("cardinality").getValue();
        boolean owningSide = Boolean.TRUE.equals(owner.attributeForm.getField("owner").getValue());

        Field unique = owner.attributeForm.getField("unique");
        // Example: a one-to-one association with owner unchecked goes to the else branch, and so
        // does a null cardinality.
        if (MappingType.DATATYPE == mapping || MappingType.ENUM == mapping
                || ((MappingType.ASSOCIATION == mapping || MappingType.COMPOSITION == mapping)
                    && cardinality != null && !cardinality.isMany() && (cardinality != Cardinality.ONE_TO_ONE || owningSide))) {
            owner.attributeForm.setFieldEnabled(unique, true);
        } else {
            FormHelper.setPropertyValue(unique, false);
            owner.attributeForm.setFieldEnabled(unique, false);
        }
    }
}
