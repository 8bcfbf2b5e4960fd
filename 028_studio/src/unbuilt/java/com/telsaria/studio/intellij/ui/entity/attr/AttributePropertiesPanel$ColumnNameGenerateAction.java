/*
 * Regenerates the column name when fired, except for transient attributes and existing attributes
 * of imported entities; new attributes of imported entities still get a name.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

class AttributePropertiesPanel$ColumnNameGenerateAction implements PropertyAction {
   final AttributePropertiesPanel panel;

   AttributePropertiesPanel$ColumnNameGenerateAction(AttributePropertiesPanel panel) {
      this.panel = panel;
   }

   public void fire(String fieldId) {
      if (!this.panel.isTransientField() && (!this.panel.entity.isImported() || this.panel.isNewAttr)) {
         this.panel.generateColumnName();
      }
   }
}
