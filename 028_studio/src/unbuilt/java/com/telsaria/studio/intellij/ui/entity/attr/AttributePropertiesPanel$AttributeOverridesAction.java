package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.EntityAttribute$MappingType;

class AttributePropertiesPanel$AttributeOverridesAction implements PropertyAction {
   final AttributePropertiesPanel this$0;

   AttributePropertiesPanel$AttributeOverridesAction(AttributePropertiesPanel panel) {
      this.this$0 = panel;
   }

   /**
    * An embedded mapping replaces the map's contents with the generated overrides. Any other
    * mapping clears them all.
    */
   public void fire(String fieldId) {
      if ((EntityAttribute$MappingType)this.this$0.props.getPropertyValue("mappingType") == EntityAttribute$MappingType.EMBEDDED) {
         this.this$0.attributeItem.getAttributeOverrides().clear();
         this.this$0.attributeItem.getAttributeOverrides().putAll(this.this$0.generateAttributeOverrides(this.this$0.attributeItem.getItem()));
      } else {
         this.this$0.attributeItem.getAttributeOverrides().clear();
      }

   }
}
