/*
 * On a cardinality change, adjusts dependent fields: for an entity-typed attribute with
 * MANY_TO_ONE or ONE_TO_ONE, it updates which column fields are visible.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute$Cardinality;

class AttributePropertiesPanel$CardinalityChangeAction implements PropertyAction {
   final AttributePropertiesPanel panel;

   AttributePropertiesPanel$CardinalityChangeAction(AttributePropertiesPanel panel) {
      this.panel = panel;
   }

   public void fire(String fieldId) {
      EntityAttribute$Cardinality cardinality = (EntityAttribute$Cardinality)this.panel.props.getPropertyValue(fieldId);
      Object type = this.panel.props.getPropertyValue("type");
      if (type instanceof Entity && (cardinality == EntityAttribute$Cardinality.MANY_TO_ONE || cardinality == EntityAttribute$Cardinality.ONE_TO_ONE)) {
         this.panel.updateVisibleColumnField((Entity)type, this.panel.props);
      }

      // This runs for every cardinality and type; a null type reaches changeOnDeleteInverseField
      // as null.
      this.panel.changeOnDeleteInverseField((Datatype)type);
   }
}
