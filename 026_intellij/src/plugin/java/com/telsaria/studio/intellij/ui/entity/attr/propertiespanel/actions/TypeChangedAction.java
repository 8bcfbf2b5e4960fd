/*
 * Reworks the attribute form after its type changes. It first decides whether transient may be
 * edited. Unless the field is transient or there is no item, it then derives the temporal type,
 * BigDecimal precision and scale, the mappedBy choices, the allowed cardinalities for entity
 * types, the string length and the number format fields. attributePrev holds the last applied type
 * and is updated near the end, so comparing against prevType detects a real change between calls.
 * Last, it sets whether the goTo button is enabled.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.ed.annotation.attr.CurrencyValueAnnotation;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.intellij.ui.entity.RelatedAttributeRemover;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory.CardinalityField;
import com.telsaria.studio.intellij.ui.propertyform.FormComboBox;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.openapi.actionSystem.impl.ActionButton;

import java.util.Objects;

public class TypeChangedAction implements PropertyAction {
    private final StudioProject studioProject;
    private final AttributePropertiesPanel panel;
    private final AttributeForm form;
    private final EntityAttributeModel attributePrev;
    private final EntityAttributeBean attributeItem;
    private final AttributeForm props;
    private final EntityModel entity;
    private final RelatedAttributeRemover relatedAttributeRemover;

    public TypeChangedAction(StudioProject studioProject,
                             AttributePropertiesPanel panel,
                             AttributeForm form,
                             EntityAttributeModel attributePrev,
                             EntityAttributeBean attributeItem,
                             AttributeForm props,
                             EntityModel entity,
                             RelatedAttributeRemover relatedAttributeRemover) {
        this.studioProject = studioProject;
        this.panel = panel;
        this.form = form;
        this.attributePrev = attributePrev;
        this.attributeItem = attributeItem;
        this.props = props;
        this.entity = entity;
        this.relatedAttributeRemover = relatedAttributeRemover;
    }

    @Override
    public void fire(String propertyId) {
        // The type is read from the value model of the fired property, not from a fixed property
        // name.
        Datatype type = (Datatype) form.getValueModel(propertyId).getValue();

        // Runs before the transient early return, so the transient checkbox always follows the new
        // type.
        updateDisableTransientField(type);

        Datatype prevType = attributePrev.getType();
        // Transient fields only get their mapping types refreshed. attributePrev is not updated on
        // this path, so prevType stays at the last type applied below.
        if (panel.isTransientField()) {
            panel.initMappingTypes();
            return;
        }

        EntityAttributeModel item = attributeItem.getItem();
        if (item == null) {
            return;
        }

        // Date maps to DATE, Time to TIME and DateTime to TIMESTAMP; any other type clears the
        // temporal type.
        if (BasicDatatype.Date == type)
            item.setTemporalType(EntityAttribute.TemporalType.DATE);
        else
        if (BasicDatatype.Time == type)
            item.setTemporalType(EntityAttribute.TemporalType.TIME);
        else
        if (BasicDatatype.DateTime == type)
            item.setTemporalType(EntityAttribute.TemporalType.TIMESTAMP);
        else
            item.setTemporalType(null);

        // Only when leaving a custom datatype: the meta property becomes true for a custom
        // datatype that is not detected by Java type, and false for anything else.
        if (prevType instanceof CustomDatatype) {
            item.setMetaProperty(type instanceof CustomDatatype && !((CustomDatatype) type).isDetectedByJavaType());
        }

        // BigDecimal on a persistent entity shows scale and precision and replaces -1 with 19 and
        // 2. A fresh field therefore gets precision 19 and scale 2, while values already set are
        // kept.
        if (BasicDatatype.BigDecimal == type && !entity.isNonPersistent()) {
            props.setVisibleField("scale", true);
            props.setVisibleField("precision", true);
            if (Objects.equals(-1, form.getPropertyValue("precision"))) {
                form.setPropertyValue("precision", 19);
            }
            if (Objects.equals(-1, form.getPropertyValue("scale"))) {
                form.setPropertyValue("scale", 2);
            }
        } else {
            props.setVisibleField("scale", false);
            props.setVisibleField("precision", false);
        }

        // On a real type change of an association or composition, the old mappedBy named an
        // attribute of the previous target, so it is cleared and the choices are rebuilt for the
        // new type.
        if (prevType != null && !prevType.equals(type)) {
            if (attributePrev.getMappingType() == EntityAttribute.MappingType.ASSOCIATION ||
                    attributePrev.getMappingType() == EntityAttribute.MappingType.COMPOSITION) {
                form.setPropertyValue("mappedBy", null);
                panel.initMappedBy(type, form);
            }
        }

        if (type instanceof Entity) {
            CardinalityField cardinalityField = (CardinalityField) form.getFieldNN("cardinality");
            // The selected cardinality is captured before the option list changes, so it can be
            // restored below if it is still allowed.
            EntityAttribute.Cardinality cardinality = cardinalityField.getSelectedCardinality();
            EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) form.getValueModel("mappingType").getValue();
            // Composition never allows many-to-many or many-to-one; one-to-many is allowed unless
            // the target is a BaseEntity.
            if (mappingType == EntityAttribute.MappingType.COMPOSITION) {
                cardinalityField.removeCardinality(
                        EntityAttribute.Cardinality.MANY_TO_MANY,
                        EntityAttribute.Cardinality.MANY_TO_ONE
                );
                if (type instanceof BaseEntity) {
                    cardinalityField.removeCardinality(EntityAttribute.Cardinality.ONE_TO_MANY);
                } else {
                    cardinalityField.addCardinality(EntityAttribute.Cardinality.ONE_TO_MANY);
                }
            } else if (type instanceof BaseEntity
                    && !entity.isMappedSuperclass()) {
                // A BaseEntity target loses one-to-many unless this entity is a mapped superclass.
                cardinalityField.removeCardinality(EntityAttribute.Cardinality.ONE_TO_MANY);
            } else if (((Entity) type).getCompKeyType() == null
                    && entity.getCompKeyType() == null) {
                // With no composite key on either side, all of the panel's cardinality options are
                // offered. Otherwise only many-to-many is removed.
                cardinalityField.addCardinality(panel.getCardinalityOptions());
            } else {
                cardinalityField.removeCardinality(EntityAttribute.Cardinality.MANY_TO_MANY);
            }
            // The earlier selection is restored only if it survived the changes above.
            if (cardinalityField.containsCardinality(cardinality)) {
                cardinalityField.setSelectedCardinality(cardinality);
            }

            // Uses the cardinality captured before the option list changed, not the field's
            // current selection.
            if (cardinality == EntityAttribute.Cardinality.ONE_TO_MANY
                    || cardinality == EntityAttribute.Cardinality.MANY_TO_MANY
                    || cardinality == EntityAttribute.Cardinality.ONE_TO_ONE) {
                panel.initMappedBy(type, form);
            }

            // Join-table fields are enabled only for an owning many-to-many.
            if (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY && attributeItem.isOwner()) {
                panel.enableJoinTableFields();
            }

            panel.updateVisibleColumnField((Entity) type, form);

            // Self-referencing attributes skip the related-attribute check. The copy typed with
            // prevType describes the attribute as it was before the change, which is what the
            // remover is asked about.
            if (prevType != null && !prevType.equals(type) && !panel.referencesItself(attributePrev)) {
                EntityAttributeModel oldAttribute = new EntityAttributeModel(attributeItem.getItem());
                oldAttribute.setType(prevType);


                if (relatedAttributeRemover.isRelatedAttributeExists(entity, oldAttribute)) {
                    relatedAttributeRemover.showDeleteRelatedAttributeDialog(
                            entity,
                            oldAttribute,
                            () -> {
                                // Handed to the dialog as a callback that reloads the panel's
                                // types and rechecks the inverse, instead of running here
                                // directly.
                                panel.initTypes();
                                panel.checkInverse();
                            }
                    );
                }

            }
        } else {
            // A non-entity type has no attributes to be mapped by, so the mappedBy combo box is
            // emptied.
            FormComboBox mappedByComboBox = (FormComboBox) form.getFieldNN("mappedBy");
            mappedByComboBox.removeAllElements();
        }

        // Length defaults to 255 only when switching to String from another type after
        // initialization, so a loaded or user-set length survives. Non-string types hide the
        // length and clear it.
        if (type == BasicDatatype.String) {
            props.setVisibleField("length", true);
            if (panel.isInitCompleted() && prevType != BasicDatatype.String)
                props.setPropertyValue("length", String.valueOf(255));
        } else {
            props.setVisibleField("length", false);
            props.setPropertyValue("length", null);
        }

        panel.changeOnDeleteInverseField(type);

        // Recorded only here, so every comparison above saw the previous type. The mapping type is
        // copied from the item.
        attributePrev.setType(type);
        attributePrev.setMappingType(item.getMappingType());

        // The three number format fields share one visibility, decided by whether the type is in
        // NUMERIC_DATATYPES.
        boolean numericDatatype = CurrencyValueAnnotation.NUMERIC_DATATYPES.contains(type);
        props.setVisibleField("numberFormat", numericDatatype);
        props.setVisibleField("decimalSep", numericDatatype);
        props.setVisibleField("groupSep", numericDatatype);

        ActionButton actionButton =
                ((SFieldWithActions) form.getFieldNN("type"))
                        .getActionButton("goTo");
        // A type field without a goTo button ends the method here.
        if (actionButton == null) {
            return;
        }
        // Because && binds tighter than ||, the button is enabled for a project entity whose name
        // differs from this entity's, or for a project enum. A type naming this same entity
        // disables it.
        actionButton.setEnabled(
                type instanceof Entity
                        && !Objects.equals(entity.getName(), ((Entity) type).getName())
                        && panel.getStudioProjectEntities().contains(type)
                        || (type instanceof Enum
                        && studioProject.getEnums().contains(type)));
    }

    private void updateDisableTransientField(Datatype type) {
        // When transient may not be edited and the type is an entity, transient is forced on
        // before the checkbox is disabled, so a locked entity attribute is always transient.
        boolean retransient = panel.isEnabledTransientField(type);

        if (type instanceof Entity && !retransient) {
            // set transient by default
            props.setPropertyValue("transient", true);
        }

        props.setEnabledField("transient", retransient);
    }
}
