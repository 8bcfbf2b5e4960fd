package com.telsaria.studio.intellij.ui.entity.attr;

class AttributePropertiesPanel$ColumnNameGenerateAction implements PropertyAction {
   final AttributePropertiesPanel this$0;

   AttributePropertiesPanel$ColumnNameGenerateAction(AttributePropertiesPanel panel) {
      this.this$0 = panel;
   }

   public void fire(String fieldId) {
      // Generates a column name only for non-transient attributes. In imported entities, only new
      // attributes get one.
      if (!this.this$0.isTransientField() && (!this.this$0.entity.isImported() || this.this$0.isNewAttr)) {
         this.this$0.generateColumnName();
      }
   }
}
