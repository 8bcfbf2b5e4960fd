package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.ed.annotation.attr.CurrencyValueAnnotation;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes$BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.backend.model.EntityAttribute$TemporalType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.ed.RelatedAttributeRemover$Command;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

import java.util.Objects;

/**
 * Runs when the attribute type changes. It brings the temporal, numeric, length, relation and
 * format fields in line with the new type, then records the new type in attributePrev.
 */
class AttributePropertiesPanel$TypeChangedAction implements PropertyAction {

        private Form form;

        final AttributePropertiesPanel panel;

        AttributePropertiesPanel$TypeChangedAction(AttributePropertiesPanel panel, Form form) {
            this.panel = panel;
            this.form = form;
        }

        @Override
        public void fire(Property property) {
            Datatype curType = (Datatype) property.getValue();
            // This runs before the transient early return, so the transient checkbox is updated
            // for transient attributes too.
            updateDisableTransientField(curType);

            // prevType must be read here, because attributePrev is overwritten with the new type
            // further down.
            Datatype prevType = panel.attributePrev.getType();

            // For transient attributes only the mapping types are rebuilt; everything below is
            // skipped.
            if (panel.isTransientField()) {
                panel.initMappingTypes();
                return;
            }

            EntityAttribute model = panel.attributeItem.getBean();
            if (!(model instanceof EntityAttributeModel)) {
                return;
            }
            EntityAttributeModel attribute = (EntityAttributeModel) model;
            // Date, Time and DateTime map to DATE, TIME and TIMESTAMP. Any other type clears the
            // temporal type.
            if (Datatypes$BasicDatatype.Date == curType) {
                attribute.setTemporalType(EntityAttribute$TemporalType.DATE);
            } else if (Datatypes$BasicDatatype.Time == curType) {
                attribute.setTemporalType(EntityAttribute$TemporalType.TIME);
            } else if (Datatypes$BasicDatatype.DateTime == curType) {
                attribute.setTemporalType(EntityAttribute$TemporalType.TIMESTAMP);
            } else {
                attribute.setTemporalType(null);
            }

            // The meta property flag is recomputed only when leaving a custom datatype. It stays
            // set only if the new type is also custom and not detected by Java type.
            if (prevType instanceof CustomDatatype){
                attribute.setMetaProperty(
                        curType instanceof CustomDatatype
                                && !((CustomDatatype) curType).isDetectedByJavaType()
                );
            }

            Field scaleField = form.getField("scale");
            Field precisionField = form.getField("precision");

            // Scale and precision are shown and required only for BigDecimal on persistent
            // entities. A value of "-1" counts as unset and becomes precision 19 and scale 2.
            if (Datatypes$BasicDatatype.BigDecimal == curType && !panel.entity.isNonPersistent()) {
                panel.props.setVisibleField(scaleField, true);
                scaleField.setRequired(true);

                panel.props.setVisibleField(precisionField, true);
                precisionField.setRequired(true);

                if ("-1".equals(precisionField.getValue())) {
                    FormHelper.setPropertyValue(precisionField, "19");
                }

                if ("-1".equals(scaleField.getValue())) {
                    FormHelper.setPropertyValue(scaleField, "2");
                }
            } else {
                panel.props.setVisibleField(scaleField, false);
                scaleField.setRequired(false);

                panel.props.setVisibleField(precisionField, false);
                precisionField.setRequired(false);
            }

            // When an association or composition changes its target type, mappedBy is cleared
            // because it named an attribute of the old type.
            if (prevType != null && !prevType.equals(curType) &&
                    (panel.attributePrev.getMappingType() == EntityAttribute$MappingType.ASSOCIATION ||
                    panel.attributePrev.getMappingType() == EntityAttribute$MappingType.COMPOSITION)) {
                FormHelper.setPropertyValue(form.getField("mappedBy"), null);

                panel.initMappedBy(curType, form);
            }

            if (curType != null && curType instanceof Entity) {
                ComboBox cardinalityField = ((ComboBox) form.getField("cardinality"));
                EntityAttribute$Cardinality prevCardinality = (EntityAttribute$Cardinality) cardinalityField.getValue();

                // A composition never offers MANY_TO_MANY or MANY_TO_ONE. For BaseEntity targets
                // ONE_TO_MANY is removed as well, and an unset cardinality defaults to ONE_TO_ONE.
                if ((EntityAttribute$MappingType) form.getField("mappingType").getValue() == EntityAttribute$MappingType.COMPOSITION) {
                    cardinalityField.removeItem(EntityAttribute$Cardinality.MANY_TO_MANY);
                    cardinalityField.removeItem(EntityAttribute$Cardinality.MANY_TO_ONE);
                    if (curType instanceof BaseEntity) {
                        cardinalityField.removeItem(EntityAttribute$Cardinality.ONE_TO_MANY);
                        if (prevCardinality == null) {
                            prevCardinality = EntityAttribute$Cardinality.ONE_TO_ONE;
                        }
                    } else {
                        cardinalityField.addItem(EntityAttribute$Cardinality.ONE_TO_MANY);
                    }
                } else {
                    // ONE_TO_MANY is removed for BaseEntity targets unless the edited entity is a
                    // mapped superclass. A composite key on either side rules out MANY_TO_MANY.
                    // Otherwise every option from getCardinalityOptions is restored.
                    if (curType instanceof BaseEntity && !panel.entity.isMappedSuperclass()) {
                        cardinalityField.removeItem(EntityAttribute$Cardinality.ONE_TO_MANY);
                    } else {
                        if (((Entity) curType).getCompKeyType() != null || panel.entity.getCompKeyType() != null) {
                            cardinalityField.removeItem(EntityAttribute$Cardinality.MANY_TO_MANY);
                        } else {
                            for (EntityAttribute$Cardinality cardinality : panel.getCardinalityOptions()) {
                                if (!cardinalityField.containsId(cardinality)) {
                                    cardinalityField.addItem(cardinality);
                                }
                            }
                        }
                    }
                }

                // The previous cardinality is kept only if the field still offers it.
                if (cardinalityField.containsId(prevCardinality)) {
                    cardinalityField.setValue(prevCardinality);
                }

                if (prevCardinality == EntityAttribute$Cardinality.ONE_TO_MANY
                        || prevCardinality == EntityAttribute$Cardinality.MANY_TO_MANY
                        || prevCardinality == EntityAttribute$Cardinality.ONE_TO_ONE) {
                    panel.initMappedBy(curType, form);
                }

                if (prevCardinality == EntityAttribute$Cardinality.MANY_TO_MANY && panel.attributeItem.getBean().isOwner()) {
                    panel.enableJoinTableFields();
                }

                panel.updateVisibleColumnField((Entity) curType, form);

                // A real type change on a relation can leave an inverse attribute on the old
                // target. The user is offered its deletion, and afterwards the types and the
                // inverse are refreshed. Self-references skip this.
                if (prevCardinality != null && prevType != null && !prevType.equals(curType)) {
                    //check if there are related attributes
                    if (!panel.referencesItself(panel.attributePrev)) {
                        // The copy carries the old type, so the lookup finds attributes that
                        // relate to the old target.
                        final EntityAttributeModel diffTypeAttribute = new EntityAttributeModel(panel.attributeItem.getBean());
                        diffTypeAttribute.setType(prevType);
                        if (panel.relatedAttributeRemover.isRelatedAttributeExists(panel.entity, diffTypeAttribute)) {
                            panel.relatedAttributeRemover.showDeleteRelatedAttributeDialog(panel.entity, diffTypeAttribute, new RelatedAttributeRemover$Command() {
                                @Override
                                public void execute() {
                                    panel.initTypes();

                                    panel.checkInverse();
                                }
                            });
                        }
                    }
                }
            } else {
                ((AbstractSelect) form.getField("mappedBy")).removeAllItems();
            }

            Field lengthField = form.getField("length");
            if (curType == Datatypes$BasicDatatype.String) {
                panel.props.setVisibleField(lengthField, true);
                // Length defaults to 255 only after initialisation and only when switching into
                // String, so a length that was loaded is kept. Any other type clears the length.
                if (panel.initCompleted) {
                    if (prevType != Datatypes$BasicDatatype.String) {
                        FormHelper.setPropertyValue(lengthField, 255);
                    }
                }
            } else {
                panel.props.setVisibleField(lengthField, false);
                FormHelper.setPropertyValue(lengthField, null);
            }

            panel.changeOnDeleteInverseField(curType);
            // From here on attributePrev holds the new type and mapping type, which act as the
            // previous values for the next change.
            panel.attributePrev.setType(curType);
            panel.attributePrev.setMappingType(model.getMappingType());

            // Number format and the separator fields are shown only for types in
            // NUMERIC_DATATYPES.
            boolean visible = CurrencyValueAnnotation.NUMERIC_DATATYPES.contains(curType);
            panel.props.setVisibleField(form.getField("numberFormat"), visible);
            panel.props.setVisibleField(form.getField("decimalSep"), visible);
            panel.props.setVisibleField(form.getField("groupSep"), visible);

            LookupPickerField field = (LookupPickerField) form.getField("type");

            Button goToDefinitionButton = field.getActionButton("goTo");
            // The go-to button is enabled for project entities other than the one being edited,
            // and for project enums.
            if(goToDefinitionButton != null) {
                goToDefinitionButton.setEnabled(
                        curType instanceof Entity &&
                        !(Objects.equals(panel.entity.getName(), ((Entity) curType).getName()))
                                && panel.studioProject.getEntities().contains(curType) ||
                        curType instanceof com.telsaria.studio.backend.model.Enum &&
                                panel.studioProject.getEnums().contains(curType)
                );
            }
        }

        /**
         * When the type is an entity and the transient flag can't be edited, the flag is set to
         * true before the checkbox is disabled.
         */
        private void updateDisableTransientField(Datatype datatype) {
            Field transientField = panel.props.getField("transient");
            boolean enabled = panel.isEnabledTransientField(datatype);

            if (datatype instanceof Entity && !enabled) {
                FormHelper.setPropertyValue(transientField, true);
            }
            transientField.setEnabled(enabled);
        }
    }
