/*
 * Property action that keeps the attribute item's override map in step with the current mapping
 * type each time it fires.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.EntityAttribute$MappingType;

class AttributePropertiesPanel$AttributeOverridesAction implements PropertyAction {
   final AttributePropertiesPanel panel;

   AttributePropertiesPanel$AttributeOverridesAction(AttributePropertiesPanel panel) {
      this.panel = panel;
   }

   /**
    * An embedded mapping replaces the map's contents with the generated overrides. Any other
    * mapping clears them all.
    */
   public void fire(String fieldId) {
      if ((EntityAttribute$MappingType)this.panel.props.getPropertyValue("mappingType") == EntityAttribute$MappingType.EMBEDDED) {
         // The map is cleared before putAll, so override keys missing from the newly generated set
         // do not linger from an earlier embedded type.
         this.panel.attributeItem.getAttributeOverrides().clear();
         this.panel.attributeItem.getAttributeOverrides().putAll(this.panel.generateAttributeOverrides(this.panel.attributeItem.getItem()));
      } else {
         this.panel.attributeItem.getAttributeOverrides().clear();
      }

   }
}
