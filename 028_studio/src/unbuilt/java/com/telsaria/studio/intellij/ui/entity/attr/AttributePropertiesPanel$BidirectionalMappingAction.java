package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;
import com.telsaria.studio.backend.model.EntityAttributeModel;

/**
 * Reacts to a cardinality change on the attribute and keeps mappedBy and the inverse side in step.
 */
class AttributePropertiesPanel$BidirectionalMappingAction implements PropertyAction {
   private AttributeForm form;
   final AttributePropertiesPanel this$0;

   AttributePropertiesPanel$BidirectionalMappingAction(AttributePropertiesPanel panel, AttributeForm form) {
      this.this$0 = panel;
      this.form = form;
   }

   public void fire(String fieldId) {
      EntityAttribute$Cardinality cardinality = (EntityAttribute$Cardinality)this.form.getValueModel(fieldId).getValue();
      // Applies only to an existing attribute that refers to another entity, when the new
      // cardinality is not ONE_TO_ONE and the attribute does not refer to its own entity. The
      // lookup model carries the old cardinality and mappedBy from attributePrev. If the related
      // attribute exists, the user is asked to delete it before types and the inverse side are
      // re-checked.
      if (this.this$0.attributePrev.getType() != null && this.this$0.attributePrev.getType() instanceof Entity && cardinality != EntityAttribute$Cardinality.ONE_TO_ONE && !this.this$0.referencesItself(this.this$0.attributePrev) && !this.this$0.isNewAttr) {
         EntityAttributeModel newAttrModel = new EntityAttributeModel(this.this$0.attributeItem.getItem());
         newAttrModel.setCardinality(this.this$0.attributePrev.getCardinality());
         newAttrModel.setMappedBy(this.this$0.attributePrev.getMappedBy());
         if (this.this$0.relatedAttributeRemover.isRelatedAttributeExists(this.this$0.entity, newAttrModel)) {
            this.this$0.relatedAttributeRemover.showDeleteRelatedAttributeDialog(this.this$0.entity, newAttrModel, () -> {
               this.this$0.initTypes();
               this.this$0.checkInverse();
            });
         } else {
            this.this$0.checkInverse();
         }
      }

      // Updated only after the check above, because that check reads the old cardinality.
      this.this$0.attributePrev.setCardinality(cardinality);
      if (EntityAttribute$Cardinality.ONE_TO_MANY.equals(cardinality) || EntityAttribute$Cardinality.MANY_TO_MANY.equals(cardinality) || EntityAttribute$Cardinality.ONE_TO_ONE.equals(cardinality)) {
         Datatype type = (Datatype)this.this$0.props.getPropertyValue("type");
         // mappedBy is cleared only after initialization, so a loaded value survives form setup.
         if (this.this$0.initCompleted) {
            this.this$0.props.setPropertyValue("mappedBy", null);
         }

         this.this$0.initMappedBy(type, this.form);
      }

   }
}
