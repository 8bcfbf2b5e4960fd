package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.ed.RelatedAttributeRemover$Command;
import com.vaadin.data.Property;
import com.vaadin.ui.Form;

/**
 * Reacts to a cardinality change on a reference attribute and rebuilds the mappedBy choices.
 */
class AttributePropertiesPanel$BidirectionalMappingAction implements PropertyAction {
    private Form form;
    final AttributePropertiesPanel panel;

    AttributePropertiesPanel$BidirectionalMappingAction(AttributePropertiesPanel panel, Form form) {
        this.panel = panel;
        this.form = form;
    }

    public void fire(Property property) {
        EntityAttribute$Cardinality cardinality = (EntityAttribute$Cardinality) property.getValue();
        Datatype datatype;
        // Only for an existing attribute that references a different entity. Such an attribute may
        // leave a related attribute on the other side.
        if (this.panel.attributePrev.getType() != null && this.panel.attributePrev.getType() instanceof Entity && !this.panel.referencesItself(this.panel.attributePrev) &&
                !this.panel.isNewAttr) {
            // The model takes the previous cardinality and mappedBy, so the lookup matches the
            // related attribute as it was before this change.
            EntityAttributeModel entityAttributeModel = new EntityAttributeModel((EntityAttribute) this.panel.attributeItem.getBean());
            entityAttributeModel.setCardinality(this.panel.attributePrev.getCardinality());
            entityAttributeModel.setMappedBy(this.panel.attributePrev.getMappedBy());
            if (this.panel.relatedAttributeRemover.isRelatedAttributeExists(this.panel.entity, entityAttributeModel)) {
                this.panel.relatedAttributeRemover.showDeleteRelatedAttributeDialog(this.panel.entity, entityAttributeModel, new RelatedAttributeRemover$Command() {
                    // Passed to the delete dialog; reloads the types and rechecks the inverse
                    // side.
                    public void execute() {
                        AttributePropertiesPanel$BidirectionalMappingAction.this.panel.initTypes();
                        AttributePropertiesPanel$BidirectionalMappingAction.this.panel.checkInverse();
                    }
                });
            } else {
                this.panel.checkInverse();
            }
        }

        // Recorded only after the check above, because that check reads the previous cardinality
        // from attributePrev.
        this.panel.attributePrev.setCardinality(cardinality);
        // MANY_TO_ONE is left out; only these three cardinalities rebuild the mappedBy choices
        // from the selected type.
        if (EntityAttribute$Cardinality.ONE_TO_MANY.equals(cardinality) || EntityAttribute$Cardinality.MANY_TO_MANY.equals(cardinality) || EntityAttribute$Cardinality.ONE_TO_ONE.equals(cardinality)) {
            datatype = (Datatype) ((LookupPickerField) this.panel.props.getField("type")).getValue();
            // During initialisation the loaded mappedBy value is kept. Afterwards it is cleared,
            // since it may not fit the new cardinality.
            if (this.panel.initCompleted) {
                FormHelper.setPropertyValue(this.panel.props.getField("mappedBy"), (Object) null);
            }

            this.panel.initMappedBy(datatype, this.form);
        }

    }
}
