/*
 * Handles a change of the attribute's type. It first decides whether the transient field can be
 * used. For persistent fields it then updates the temporal type, meta-property flag, BigDecimal
 * scale and precision, mappedBy and cardinality choices, join-table and column fields, and string
 * length. It may also offer to delete a related attribute left by the old type. attributePrev is
 * updated near the end, so every earlier comparison with prevType sees the type from before this
 * change. The go-to button is set last.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.ed.annotation.attr.CurrencyValueAnnotation;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes$BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.backend.model.EntityAttribute$TemporalType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.intellij.ui.propertyform.FormComboBox;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.openapi.actionSystem.impl.ActionButton;

import java.util.Objects;

class AttributePropertiesPanel$TypeChangedAction implements PropertyAction {
    private AttributeForm form;
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$TypeChangedAction(AttributePropertiesPanel panel, AttributeForm form) {
        this.panel = panel;
        this.form = form;
    }

    @Override
    public void fire(String targetPropertyId) {
        // The new type is read through the form's value model for the firing property.
        Datatype newType = (Datatype) form.getValueModel(targetPropertyId).getValue();
        // This runs before the transient check, so an entity type that rules out a non-transient
        // field forces the attribute transient first.
        updateDisableTransientField(newType);
        Datatype prevType = panel.attributePrev.getType();

        // Transient fields only refresh the mapping-type list, and attributePrev keeps the old
        // type in that case.
        if (panel.isTransientField()) {
            panel.initMappingTypes();
            return;
        }

        EntityAttributeModel model = panel.attributeItem.getItem();
        // Without a backing model nothing else is updated, and attributePrev is left unchanged.
        if (model == null) {
            return;
        }

        // Date, Time and DateTime map to the DATE, TIME and TIMESTAMP temporal types; any other
        // type clears the temporal type.
        if (Datatypes$BasicDatatype.Date == newType) {
            model.setTemporalType(EntityAttribute$TemporalType.DATE);
        } else if (Datatypes$BasicDatatype.Time == newType) {
            model.setTemporalType(EntityAttribute$TemporalType.TIME);
        } else if (Datatypes$BasicDatatype.DateTime == newType) {
            model.setTemporalType(EntityAttribute$TemporalType.TIMESTAMP);
        } else {
            model.setTemporalType(null);
        }

        // The meta-property flag is touched only when the previous type was a custom datatype. It
        // stays set only for a custom type that is not detected by its Java type.
        if (prevType instanceof CustomDatatype) {
            model.setMetaProperty(
                    newType instanceof CustomDatatype && !((CustomDatatype) newType).isDetectedByJavaType());
        }

        // Scale and precision are never shown for non-persistent entities. A value of -1 counts as
        // unset and gets a default: a switch to BigDecimal with both unset gives precision 19 and
        // scale 2, while values the user entered remain.
        if (Datatypes$BasicDatatype.BigDecimal == newType && !panel.entity.isNonPersistent()) {
            panel.props.setVisibleField("scale", true);
            panel.props.setVisibleField("precision", true);
            if (Objects.equals(-1, form.getPropertyValue("precision"))) {
                form.setPropertyValue("precision", 19);
            }
            if (Objects.equals(-1, form.getPropertyValue("scale"))) {
                form.setPropertyValue("scale", 2);
            }
        } else {
            panel.props.setVisibleField("scale", false);
            panel.props.setVisibleField("precision", false);
        }

        // A real type change on an association or composition clears mappedBy and reloads its
        // choices for the new type.
        if (prevType != null && !prevType.equals(newType) &&
                (panel.attributePrev.getMappingType() == EntityAttribute$MappingType.ASSOCIATION ||
                        panel.attributePrev.getMappingType() == EntityAttribute$MappingType.COMPOSITION)) {
            form.setPropertyValue("mappedBy", null);
            panel.initMappedBy(newType, form);
        }

        if (newType instanceof Entity) {
            final FormComboBox cardinality = (FormComboBox) form.getField("cardinality");
            // The selection is captured before the list is reshaped, so it can be restored if it
            // is still offered.
            EntityAttribute$Cardinality selectedItem = (EntityAttribute$Cardinality) cardinality.getSelectedItem();
            EntityAttribute$MappingType mappingType = (EntityAttribute$MappingType) form.getValueModel("mappingType").getValue();
            if (mappingType == EntityAttribute$MappingType.COMPOSITION) {
                cardinality.removeElement(EntityAttribute$Cardinality.MANY_TO_MANY);
                cardinality.removeElement(EntityAttribute$Cardinality.MANY_TO_ONE);
                // After a composition to a BaseEntity loses three cardinalities, one-to-one is
                // taken as the working choice when nothing was selected.
                if (newType instanceof BaseEntity) {
                    cardinality.removeElement(EntityAttribute$Cardinality.ONE_TO_MANY);
                    if (selectedItem == null) {
                        selectedItem = EntityAttribute$Cardinality.ONE_TO_ONE;
                    }
                } else {
                    cardinality.addElement(EntityAttribute$Cardinality.ONE_TO_MANY);
                }
            } else {
                // Outside a mapped superclass, a BaseEntity type loses one-to-many. Otherwise a
                // composite key on either side removes many-to-many. Only when neither applies are
                // all options from getCardinalityOptions added.
                if (newType instanceof BaseEntity && !panel.entity.isMappedSuperclass()) {
                    cardinality.removeElement(EntityAttribute$Cardinality.ONE_TO_MANY);
                } else if (((Entity) newType).getCompKeyType() != null || panel.entity.getCompKeyType() != null) {
                    cardinality.removeElement(EntityAttribute$Cardinality.MANY_TO_MANY);
                } else {
                    for (Object cardinalityOption : panel.getCardinalityOptions()) {
                        cardinality.addElement((EntityAttribute$Cardinality) cardinalityOption);
                    }
                }
            }

            if (cardinality.containsElement(selectedItem)) {
                cardinality.setSelectedItem(selectedItem);
            }

            // These checks use the captured cardinality, which may differ from what the combo
            // shows if it was not restored above.
            if (selectedItem == EntityAttribute$Cardinality.ONE_TO_MANY ||
                    selectedItem == EntityAttribute$Cardinality.MANY_TO_MANY ||
                    selectedItem == EntityAttribute$Cardinality.ONE_TO_ONE) {
                panel.initMappedBy(newType, form);
            }
            // Join-table fields are enabled only for the owning side of a many-to-many relation.
            if (selectedItem == EntityAttribute$Cardinality.MANY_TO_MANY && panel.attributeItem.isOwner()) {
                panel.enableJoinTableFields();
            }

            panel.updateVisibleColumnField((Entity) newType, form);

            // The check runs only when the type changed from a known previous type and the
            // attribute does not reference its own entity. A model carrying the old type is
            // checked for a related attribute. If one exists, the user is asked to delete it, and
            // the callback reloads types and rechecks the inverse.
            if (selectedItem != null && prevType != null && !(prevType.equals(newType)) && !panel.referencesItself(panel.attributePrev)) {
                EntityAttributeModel newEntityModel = new EntityAttributeModel(panel.attributeItem.getItem());
                newEntityModel.setType(prevType);

                if (panel.relatedAttributeRemover.isRelatedAttributeExists(panel.entity, newEntityModel)) {
                    panel.relatedAttributeRemover.showDeleteRelatedAttributeDialog(panel.entity, newEntityModel,
                            new AttributePropertiesPanel$TypeChangedAction$1(this));
                }
            }
        } else {
            // For non-entity types every mappedBy choice is removed.
            final FormComboBox mappedBy = (FormComboBox) form.getField("mappedBy");
            mappedBy.removeAllElements();
        }

        if (newType == Datatypes$BasicDatatype.String) {
            panel.props.setVisibleField("length", true);

            // Length defaults to 255 only after initialisation and only when the type becomes
            // String. A loaded attribute, or one that was already String, keeps its length.
            if (panel.initCompleted && prevType != Datatypes$BasicDatatype.String) {
                panel.props.setPropertyValue("length", String.valueOf(255));
            }
        } else {
            panel.props.setVisibleField("length", false);

            // Other types clear the length, so no stale value is kept for a type without one.
            panel.props.setPropertyValue("length", null);
        }

        panel.changeOnDeleteInverseField(newType);

        // attributePrev is updated only after every comparison with prevType. The mapping type is
        // taken from the model, not from the form.
        panel.attributePrev.setType(newType);
        panel.attributePrev.setMappingType(model.getMappingType());

        // The number format and separator fields show only for types in the numeric datatype set.
        boolean isNumeric = CurrencyValueAnnotation.NUMERIC_DATATYPES.contains(newType);
        panel.props.setVisibleField("numberFormat", isNumeric);
        panel.props.setVisibleField("decimalSep", isNumeric);
        panel.props.setVisibleField("groupSep", isNumeric);

        ActionButton typeGotoAction = ((SFieldWithActions) form.getField("type")).getActionButton("goTo");
        if (typeGotoAction == null) {
            return;
        }

        // Go-to is enabled for an entity that belongs to the project's entities and is not the
        // entity being edited, or for an enum in the project's enum list.
        typeGotoAction.setEnabled(
                (newType instanceof Entity && !Objects.equals(panel.entity.getName(), ((Entity) newType).getName())
                        && panel.getStudioProjectEntities().contains(newType)) ||
                        (newType instanceof com.telsaria.studio.backend.model.Enum
                                && panel.studioProject.getEnums().contains(newType)));
    }

    /**
     * When the panel reports that the transient field cannot be used and the type is an entity,
     * the attribute is forced transient before the field is disabled. For other types the value
     * stays and only the enabled state changes.
     */
    private void updateDisableTransientField(Datatype newType) {
        boolean isEnableTransient = panel.isEnabledTransientField(newType);
        if (newType instanceof Entity && !isEnableTransient) {
            panel.props.setPropertyValue("transient", true);
        }
        panel.props.setEnabledField("transient", isEnableTransient);
    }
}
