/*
 * Brings the form and the bound attribute in line with a newly chosen data type. The transient
 * field is updated on every call, but the rest is skipped while the panel loads. It sets the
 * temporal type and toggles the decimal, length and on-delete fields. For entity types it also
 * refreshes the cardinality and mappedBy choices and may pass dependent changes to the checker
 * with a reload callback. panel.attribute holds the previous type until the last lines, and the
 * comparisons in between rely on that.
 */
package com.telsaria.studio.ui.attribute.form;

import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.entity.types.EntityType;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.AttributeKind;
import com.telsaria.studio.common.model.Cardinality;
import com.telsaria.studio.common.model.Config;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DataTypes;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.embedded.EmbeddedType;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

class TypeChangeListener implements PropertyChangeHandler {

    private Form form;
    final AttributePropertiesPanel panel;

    TypeChangeListener(AttributePropertiesPanel panel, Form form) {
        this.panel = panel;
        this.form = form;
    }

    @Override
    public void onValueChange(Property property) {
        DataType newType = (DataType) property.getValue();

        updateTransientField(newType);

        if (panel.isLoading())
            return;

        Attribute attribute = (Attribute) panel.beanItem.getBean();

        // Date-time maps to TIMESTAMP, date to DATE and time to TIME; any other type, null
        // included, clears the temporal type.
        if (DataTypes.DATE_TIME == newType) {
            attribute.setTemporalType(TemporalType.TIMESTAMP);
        } else if (DataTypes.DATE == newType) {
            attribute.setTemporalType(TemporalType.DATE);
        } else if (DataTypes.TIME == newType) {
            attribute.setTemporalType(TemporalType.TIME);
        } else {
            attribute.setTemporalType(null);
        }

        // Only when the previous type is an entity type is the meta-property flag set, to whether
        // the new type is one too.
        if (panel.attribute.getType() instanceof EntityType)
            attribute.setMetaProperty(newType instanceof EntityType);

        Field scale = form.getField("scale");
        Field precision = form.getField("precision");

        // Decimal on a non-external entity requires scale and precision; a stored "-1" becomes
        // precision 19 or scale 2, and other values stay.
        if (DataTypes.DECIMAL == newType && !EntityUtils.isExternal(panel.config)) {
            panel.bindingForm.setFieldVisible(scale, true);
            scale.setRequired(true);
            panel.bindingForm.setFieldVisible(precision, true);
            precision.setRequired(true);
            if ("-1".equals(precision.getValue())) {
                FormHelper.setPropertyValue(precision, "19");
            }
            if ("-1".equals(scale.getValue())) {
                FormHelper.setPropertyValue(scale, "2");
            }
        } else {
            panel.bindingForm.setFieldVisible(scale, false);
            scale.setRequired(false);
            panel.bindingForm.setFieldVisible(precision, false);
            precision.setRequired(false);
        }

        // On a real type change of an association or composition, the old mappedBy value is
        // cleared and the choices are rebuilt for the new type.
        if (panel.attribute.getType() != null && !panel.attribute.getType().equals(newType)
                && (panel.attribute.getMappingType() == AttributeKind.ASSOCIATION
                    || panel.attribute.getMappingType() == AttributeKind.COMPOSITION)) {
            FormHelper.setPropertyValue(form.getField("mappedBy"), null);
            panel.populateMappedBy(newType, form);
        }

        if (newType != null && newType instanceof Config) {
            ComboBox cardinalityChooser = (ComboBox) form.getField("cardinality");
            Cardinality existing = (Cardinality) cardinalityChooser.getValue();
            //populate embeddable cardinality
            if (newType instanceof EmbeddedType && !panel.config.isMappedSuperclass()) {
                cardinalityChooser.removeItem(Cardinality.ONE_TO_ONE);
                cardinalityChooser.removeItem(Cardinality.ONE_TO_MANY);
            } else if (((Config) newType).getCompKeyType() == null && panel.config.getCompKeyType() == null) {
                // all cardinalities are available only without composite keys
                for (Cardinality cardinality : panel.getAvailableCardinalities()) {
                    if (!cardinalityChooser.containsId(cardinality))
                        cardinalityChooser.addItem(cardinality);
                }
            } else {
                cardinalityChooser.removeItem(Cardinality.MANY_TO_MANY);
            }

            // The earlier cardinality is reselected only when it is still an item.
            if (cardinalityChooser.containsId(existing)) {
                cardinalityChooser.setValue(existing);
            }

            if (existing == Cardinality.ONE_TO_ONE || existing == Cardinality.MANY_TO_MANY ||
                    existing == Cardinality.ONE_TO_MANY) {
                panel.populateMappedBy(newType, form);
            }

            if (existing == Cardinality.MANY_TO_MANY && ((Attribute) panel.beanItem.getBean()).isOwner()) {
                panel.showJoinTableFields();
            }
            panel.initRelationFields((Config) newType, form);

            // Dependent changes are checked only for a real type change of a non-inherited
            // attribute that already had a cardinality.
            if (existing != null && panel.attribute.getType() != null
                    && !panel.attribute.getType().equals(newType)
                    && !panel.isInherited(panel.attribute)) {
                // The checker gets a new Attribute built from the bound one but carrying the old
                // type, while the bean keeps the new type.
                Attribute changedAttribute = new Attribute((Attribute) panel.beanItem.getBean());
                changedAttribute.setType(panel.attribute.getType());

                if (panel.checker.hasDependentChanges(panel.config, changedAttribute)) {
                    panel.checker.applyDependentChanges(panel.config, changedAttribute, new ReloadCallback(this));
                }
            }
        } else {
            AbstractSelect mappedByChooser = (AbstractSelect) form.getField("mappedBy");
            mappedByChooser.removeAllItems();
        }

        Field length = form.getField("length");
        if (newType == DataTypes.STRING) {
            panel.bindingForm.setFieldVisible(length, true);
            // A new attribute gets length 255 only when its previous type was not string, so an
            // entered length survives.
            if (panel.newAttribute && panel.attribute.getType() != DataTypes.STRING) {
                FormHelper.setPropertyValue(length, 255);
            }
        } else {
            panel.bindingForm.setFieldVisible(length, false);
            FormHelper.setPropertyValue(length, null);
        }

        updateOnDeleteField(newType);
        // This is updated last because the comparisons with the previous type above would see no
        // change if it were done earlier.
        panel.attribute.setType(newType);
        panel.attribute.setMappingType(attribute.getMappingType());
    }

    private void updateTransientField(DataType newType) {
        Field transientField = panel.bindingForm.getField("transient");
        boolean isEnabled = panel.isTransientEditable(newType);
        // Entity types whose transient flag is not editable are forced to transient, and the
        // field's enabled state follows isTransientEditable for every type.
        if (newType instanceof Config && !isEnabled) {
            FormHelper.setPropertyValue(transientField, true);
        }
        transientField.setEnabled(isEnabled);
    }

    private void updateOnDeleteField(DataType newType) {
        if (newType == null || !(newType instanceof Config))
            return;

        Field onDeleteField = form.getField("onDeleteInverse");

        // The field is shown only when the target config reports isSoftDeleteEx, and when hidden
        // its value is cleared too; non-entity types leave it untouched.
        if (((Config) newType).isSoftDeleteEx()) {
            panel.bindingForm.setFieldVisible(onDeleteField, true);
        } else {
            panel.bindingForm.setFieldVisible(onDeleteField, false);
            FormHelper.setPropertyValue(onDeleteField, null);
        }
    }
}
