/*
 * Reacts to a change of the cardinality field for a relation attribute. It first deals with a
 * related attribute built on the old relationship, then records the new cardinality and refreshes
 * the mappedBy choices.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttributeModel;

class AttributePropertiesPanel$BidirectionalMappingAction implements PropertyAction {
   private AttributeForm form;
   final AttributePropertiesPanel panel;

   AttributePropertiesPanel$BidirectionalMappingAction(AttributePropertiesPanel panel, AttributeForm form) {
      this.panel = panel;
      this.form = form;
   }

   public void fire(String fieldId) {
      // The new value is read from the form's own value model, while attributePrev still holds the
      // cardinality from before this change.
      EntityAttribute$Cardinality cardinality = (EntityAttribute$Cardinality)this.form.getValueModel(fieldId).getValue();
      if (this.panel.attributePrev.getType() != null && this.panel.attributePrev.getType() instanceof Entity && cardinality != EntityAttribute$Cardinality.ONE_TO_ONE && !this.panel.referencesItself(this.panel.attributePrev) && !this.panel.isNewAttr) {
         // The probe model copies the item but carries the previous cardinality and mappedBy, so
         // the related-attribute lookup sees the relationship as it was before the edit.
         EntityAttributeModel newAttrModel = new EntityAttributeModel(this.panel.attributeItem.getItem());
         newAttrModel.setCardinality(this.panel.attributePrev.getCardinality());
         newAttrModel.setMappedBy(this.panel.attributePrev.getMappedBy());
         if (this.panel.relatedAttributeRemover.isRelatedAttributeExists(this.panel.entity, newAttrModel)) {
            // initTypes and checkInverse run only from the dialog's callback; when no related
            // attribute exists, checkInverse runs directly instead.
            this.panel.relatedAttributeRemover.showDeleteRelatedAttributeDialog(this.panel.entity, newAttrModel, () -> {
               this.panel.initTypes();
               this.panel.checkInverse();
            });
         } else {
            this.panel.checkInverse();
         }
      }

      // This update must come after the check above, which relies on attributePrev still holding
      // the old cardinality.
      this.panel.attributePrev.setCardinality(cardinality);
      if (EntityAttribute$Cardinality.ONE_TO_MANY.equals(cardinality) || EntityAttribute$Cardinality.MANY_TO_MANY.equals(cardinality) || EntityAttribute$Cardinality.ONE_TO_ONE.equals(cardinality)) {
         Datatype type = (Datatype)this.panel.props.getPropertyValue("type");
         // During initialization, an existing mappedBy value is kept; afterwards, every switch to
         // a collection or one-to-one cardinality resets it before initMappedBy runs.
         if (this.panel.initCompleted) {
            this.panel.props.setPropertyValue("mappedBy", null);
         }

         this.panel.initMappedBy(type, this.form);
      }

   }
}
