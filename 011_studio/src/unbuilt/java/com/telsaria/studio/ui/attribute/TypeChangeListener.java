/*
 * Brings the attribute form in line with a newly chosen type. Transient state is settled first,
 * and a transient attribute stops there. Otherwise temporal type, decimal fields, mappedBy,
 * cardinality choices, relation fields, length and inverse on-delete follow the type.
 * panel.newAttribute keeps the previous type until the end, so every comparison with it is old
 * against new.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.ui.ed.attr.AttributePropertiesPanel;
import com.telsaria.studio.backend.metadata.DbMetadataService;
import com.telsaria.studio.backend.metadata.types.CustomType;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.embedded.EmbeddedType;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

class TypeChangeListener implements PropertyListener {

    final AttributePropertiesPanel panel;
    private Form form;

    TypeChangeListener(AttributePropertiesPanel attributePropertiesPanel, Form form) {
        panel = attributePropertiesPanel;
        this.form = form;
    }

    @Override
    public void propertyChanged(Property property) {
        AttributeType attrType = (AttributeType) property.getValue();
        updateTransientState(attrType);
        // Returning here also leaves newAttribute with its previous type.
        if (panel.isTransientField())
            return;
        Attribute attribute;
        attribute = (Attribute) panel.attributeItem.getBean();
        // DATE, TIME and DATETIME map to DATE, TIME and TIMESTAMP. Any other type, null included,
        // clears the temporal type.
        if (DataType.DATE == attrType) {
            attribute.setTemporalType(TemporalType.DATE);
        } else if (DataType.TIME == attrType) {
            attribute.setTemporalType(TemporalType.TIME);
        } else if (DataType.DATETIME == attrType) {
            attribute.setTemporalType(TemporalType.TIMESTAMP);
        } else {
            attribute.setTemporalType(null);
        }
        // Only when the previous type was custom does the meta-property flag follow whether the
        // new type is custom.
        if (panel.newAttribute.getType() instanceof CustomType) {
            attribute.setMetaProperty(attrType instanceof CustomType);
        }

        Field scaleField = this.form.getField("scale");
        Field precisionField = this.form.getField("precision");
        // Scale and precision are required only for DECIMAL when the entity doesn't use the
        // default precision. A stored "-1" becomes precision 19 and scale 2, while any other value
        // is kept.
        if (DataType.DECIMAL == attrType && !DbMetadataService.usesDefaultPrecision(panel.entity)) {
            panel.attributeForm.setFieldEnabled(scaleField, true);
            scaleField.setRequired(true);
            panel.attributeForm.setFieldEnabled(precisionField, true);
            precisionField.setRequired(true);
            if ("-1".equals(precisionField.getValue())) {
                FormHelper.setPropertyValue(precisionField, "19");
            }
            if ("-1".equals(scaleField.getValue())) {
                FormHelper.setPropertyValue(scaleField, "2");
            }
        } else {
            panel.attributeForm.setFieldEnabled(scaleField, false);
            scaleField.setRequired(false);
            panel.attributeForm.setFieldEnabled(precisionField, false);
            precisionField.setRequired(false);
        }

        // When the type really changes on an attribute previously mapped by JOIN_TABLE or
        // MAPPED_BY, the old mappedBy value is cleared before its choices are recomputed.
        if (panel.newAttribute.getType() != null
                && !panel.newAttribute.getType().equals(attrType)
                && (panel.newAttribute.getMappingType() == MappingType.JOIN_TABLE
                || panel.newAttribute.getMappingType() == MappingType.MAPPED_BY)) {
            FormHelper.setPropertyValue(form.getField("mappedBy"), null);
            panel.updateMappedBy(attrType, form);
        }
        if (attrType != null && attrType instanceof EntityModel) {
            ComboBox cardinality = (ComboBox) this.form.getField("cardinality");
            Cardinality currentCardinality = (Cardinality) cardinality.getValue();
            MappingType mappingType = (MappingType) this.form.getField("mappingType").getValue();
            // MAPPED_BY drops MANY_TO_MANY and ONE_TO_MANY. An embedded type outside a mapped
            // superclass drops ONE_TO_ONE and MANY_TO_ONE. Otherwise every allowed cardinality is
            // added when neither side has a composite key, and MANY_TO_MANY is removed when either
            // side has one.
            if (mappingType == MappingType.MAPPED_BY) {
                cardinality.removeItem(Cardinality.MANY_TO_MANY);
                cardinality.removeItem(Cardinality.ONE_TO_MANY);
            } else if (attrType instanceof EmbeddedType && !panel.entity.isMappedSuperclass()) {
                cardinality.removeItem(Cardinality.ONE_TO_ONE);
                cardinality.removeItem(Cardinality.MANY_TO_ONE);
            } else {
                if (((EntityModel) attrType).getCompKeyType() == null && panel.entity.getCompKeyType() == null) {
                    for (Cardinality card : panel.getAllowedCardinalities()) {
                        if (!cardinality.containsId(card)) {
                            cardinality.addItem(card);
                        }
                    }
                } else {
                    cardinality.removeItem(Cardinality.MANY_TO_MANY);
                }
            }

            // Removing items can drop the selection, so it is restored only if it is still
            // offered.
            if (cardinality.containsId(currentCardinality)) {
                cardinality.setValue(currentCardinality);
            }

            // currentCardinality was read before the choices changed, so these steps use it even
            // if it was just removed.
            if (currentCardinality == Cardinality.ONE_TO_ONE
                    || currentCardinality == Cardinality.MANY_TO_MANY
                    || currentCardinality == Cardinality.MANY_TO_ONE) {
                panel.updateMappedBy(attrType, form);
            }
            if (currentCardinality == Cardinality.MANY_TO_MANY &&
                    ((Attribute) panel.attributeItem.getBean()).isOwner()) {
                panel.enableJoinTableFields();
            }
            panel.updateColumnRequired((EntityModel) attrType, form);
            // The conflict check needs a cardinality, a real change from a non-null previous type,
            // and an attribute that doesn't refer to its own entity. The copy carries the old
            // type, and any conflict goes to resolveConflict with a TypeChangeCallback.
            if (currentCardinality != null && panel.newAttribute.getType() != null
                    && !panel.newAttribute.getType().equals(attrType) && !panel.isSelfReference(panel.newAttribute)) {
                Attribute fakeAttr = new Attribute((Attribute) panel.attributeItem.getBean());
                fakeAttr.setType(panel.newAttribute.getType());
                if (panel.typeRegistry.hasConflict(panel.entity, fakeAttr)) {
                    panel.typeRegistry.resolveConflict(panel.entity, fakeAttr, new TypeChangeCallback(this));
                }
            }
        } else {
            ((AbstractSelect) this.form.getField("mappedBy")).removeAllItems();
        }
        Field field = this.form.getField("length");
        // Length is set to 255 only after initialization and only when the previous type wasn't
        // STRING, so a stored length survives loading. Any other type disables and clears the
        // field.
        if (attrType == DataType.STRING) {
            panel.attributeForm.setFieldEnabled(field, true);
            if (panel.initialized && panel.newAttribute.getType() != DataType.STRING)
                FormHelper.setPropertyValue(field, 255);
        } else {
            panel.attributeForm.setFieldEnabled(field, false);
            FormHelper.setPropertyValue(field, null);
        }

        updateOnDeleteInverse(attrType);

        // The type is stored last because the steps above need the previous one. The mapping type
        // is copied from the bean so that both stay in step.
        panel.newAttribute.setType(attrType);
        panel.newAttribute.setMappingType(attribute.getMappingType());

    }

    /**
     * The checkbox is enabled exactly when isAllowedType accepts the type. Only a disallowed
     * entity type is also forced to transient, while a disallowed non-entity type is just
     * disabled.
     */
    private void updateTransientState(AttributeType attrType) {
        Field isTransientField = panel.attributeForm.getField("transient");
        boolean allowedType = panel.isAllowedType(attrType);
        if (attrType instanceof EntityModel
                && !allowedType) {
            FormHelper.setPropertyValue(isTransientField, true);
        }
        isTransientField.setEnabled(allowedType);
    }

    /**
     * Null and non-entity types leave onDeleteInverse as it is. An entity that is not soft-deleted
     * by isSoftDeleteEx gets the field disabled and cleared.
     */
    private void updateOnDeleteInverse(AttributeType attributeType) {
        if (attributeType == null || !(attributeType instanceof EntityModel))
            return;

        Field onDeleteInverse = this.form.getField("onDeleteInverse");
        if (((EntityModel) attributeType).isSoftDeleteEx()) {
            panel.attributeForm.setFieldEnabled(onDeleteInverse, true);
        } else {
            panel.attributeForm.setFieldEnabled(onDeleteInverse, false);
            FormHelper.setPropertyValue(onDeleteInverse, null);
        }
    }
}
