/*
 * Applies a newly selected attribute type to the panel's form, unless the attribute is transient.
 * It sets the temporal type, shows scale and precision for persistent DECIMAL attributes, rebuilds
 * cardinality and mappedBy options for Entity types, shows length only for STRING, and toggles
 * onDeleteInverse. $host.bean keeps the previous type until the last lines, so steps compare
 * against it to detect a real change. A changed Entity type can also remove the old inverse
 * attribute, with TypeChangeCallback refreshing the panel afterwards.
 */
package com.telsaria.studio.ui.attribute;

import com.telsaria.studio.backend.util.EntityUtils;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeType;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.Datatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.MappingType;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.derived.DerivedEntity;
import com.telsaria.studio.ui.common.PropertyListener;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

import java.util.Arrays;
import java.util.Collection;

class TypeChangeListener implements PropertyListener {

    private Form form;

    final AttributePropertiesPanel $host;

    TypeChangeListener(AttributePropertiesPanel panel, Form form) {
        $host = panel;
        this.form = form;
    }

    @Override
    public void propertyChanged(Property property) {
        if ($host.isTransient())
            return;

        AttributeType attributeType = (AttributeType) property.getValue();
        Attribute attr = (Attribute) $host.beanItem.getBean();
        // DATE, TIME and DATE_TIME map to the temporal types DATE, TIME and TIMESTAMP; any other
        // type, null included, clears it.
        if (Datatype.DATE == attributeType) {
            attr.setTemporalType(TemporalType.DATE);
        } else if (Datatype.TIME == attributeType) {
            attr.setTemporalType(TemporalType.TIME);
        } else if (Datatype.DATE_TIME == attributeType) {
            attr.setTemporalType(TemporalType.TIMESTAMP);
        } else {
            attr.setTemporalType(null);
        }

        Field scaleField = form.getField("scale");
        Field precisionField = form.getField("precision");
        if (Datatype.DECIMAL == attributeType
                && !EntityUtils.isNonPersistent($host.entity)) {
            $host.attributeForm.setFieldVisible(scaleField, true);
            scaleField.setRequired(true);

            $host.attributeForm.setFieldVisible(precisionField, true);
            precisionField.setRequired(true);

            // A field holding "-1" is given precision 19 or scale 2; any other value is kept.
            if ("-1".equals(precisionField.getValue())) {
                FormHelper.setPropertyValue(precisionField, "19");
            }

            if ("-1".equals(scaleField.getValue())) {
                FormHelper.setPropertyValue(scaleField, "2");
            }
        } else {
            $host.attributeForm.setFieldVisible(scaleField, false);
            scaleField.setRequired(false);
            $host.attributeForm.setFieldVisible(precisionField, false);
            precisionField.setRequired(false);
        }
        // On a real type change of an ASSOCIATION or COMPOSITION attribute, mappedBy is cleared,
        // since it named an attribute of the previous type. Its options are then reloaded for the
        // new type.
        if ($host.bean.getType() != null && !$host.bean.getType().equals(attributeType)) {
            if ($host.bean.getMappingType() == MappingType.ASSOCIATION || $host.bean.getMappingType() == MappingType.COMPOSITION) {
                FormHelper.setPropertyValue(form.getField("mappedBy"), null);
                $host.updateMappedByOptions(attributeType, form);
            }
        }
        if (attributeType != null && attributeType instanceof Entity) {
            ComboBox cardinalityField = (ComboBox) form.getField("cardinality");
            Cardinality value = (Cardinality) cardinalityField.getValue();
            // Derived entity types lose ONE_TO_ONE and ONE_TO_MANY. Other entities get back any
            // missing values, limited to Cardinality.embeddableValues() when the edited entity is
            // embeddable.
            if (attributeType instanceof DerivedEntity) {
                cardinalityField.removeItem(Cardinality.ONE_TO_ONE);
                cardinalityField.removeItem(Cardinality.ONE_TO_MANY);
            } else {
                Collection<Cardinality> options;
                if ($host.entity.isEmbeddable()) {
                    options = Cardinality.embeddableValues();
                } else {
                    options = Arrays.asList(Cardinality.values());
                }
                for (Cardinality option : options) {
                    if (!cardinalityField.containsId(option)) {
                        cardinalityField.addItem(option);
                    }
                }
            }
            if (cardinalityField.containsId(value)) {
                cardinalityField.setValue(value);
            }
            if (value == Cardinality.ONE_TO_ONE || value == Cardinality.MANY_TO_MANY || value == Cardinality.ONE_TO_MANY) {
                $host.updateMappedByOptions(attributeType, form);
            }
            if (value == Cardinality.MANY_TO_MANY && ((Attribute) $host.beanItem.getBean()).isOwner()) {
                $host.enableJoinTableFields();
            }
            $host.updateJoinColumnRequired((Entity) attributeType, form);

            // For example, changing a typed attribute from Entity A to Entity B builds a copy
            // still typed A. Any inverse attribute found for that copy is then removed.
            // Self-referencing attributes are skipped.
            if (value != null && $host.bean.getType() != null
                    && !$host.bean.getType().equals(attributeType)  //typeChanged
                    && !$host.isSelfReference($host.bean)) { //no change for self-reference attributes

                Attribute copy = new Attribute((Attribute) $host.beanItem.getBean());
                copy.setType($host.bean.getType());
                if ($host.resourceProvider.hasInverseAttribute($host.entity, copy)) {
                    $host.resourceProvider.removeInverseAttribute($host.entity, copy, new TypeChangeCallback(this));
                }
            }
        } else {
            ((AbstractSelect) form.getField("mappedBy")).removeAllItems();
        }

        Field lengthField = form.getField("length");
        if (attributeType == Datatype.STRING) {
            $host.attributeForm.setFieldVisible(lengthField, true);
            // Length 255 is set only after initialization and only when the previous type was not
            // STRING, so an existing STRING length is not overwritten.
            if ($host.initialized && $host.bean.getType() != Datatype.STRING) {
                FormHelper.setPropertyValue(lengthField, 255);//change only if type changed
            }
        } else {
            $host.attributeForm.setFieldVisible(lengthField, false);
            FormHelper.setPropertyValue(lengthField, null);
        }

        // Runs before $host.bean is updated. The last two lines record the new type and the bean's
        // mapping type as the baseline for the next change.
        updateOnDeleteInverse(attributeType);
        $host.bean.setType(attributeType);
        $host.bean.setMappingType(attr.getMappingType());
    }

    /**
     * Only for Entity types: shows onDeleteInverse when the target entity's isSoftDeleteEx is
     * true, and otherwise hides the field and clears its value. Non-entity types leave the field
     * as it was.
     */
    private void updateOnDeleteInverse(AttributeType attributeType) {
        if (attributeType != null && attributeType instanceof Entity) {
            Field onDeleteInverseField = form.getField("onDeleteInverse");
            if (((Entity) attributeType).isSoftDeleteEx()) {
                $host.attributeForm.setFieldVisible(onDeleteInverseField, true);
            } else {
                $host.attributeForm.setFieldVisible(onDeleteInverseField, false);
                FormHelper.setPropertyValue(onDeleteInverseField, null);
            }
        }
    }
}
