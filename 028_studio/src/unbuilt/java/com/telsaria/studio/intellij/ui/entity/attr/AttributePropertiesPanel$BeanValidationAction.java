package com.telsaria.studio.intellij.ui.entity.attr;

class AttributePropertiesPanel$BeanValidationAction implements PropertyAction {
   final AttributePropertiesPanel this$0;

   AttributePropertiesPanel$BeanValidationAction(AttributePropertiesPanel panel) {
      this.this$0 = panel;
   }

   public void fire(String fieldId) {
      // Skipped during initialization and when there is no bean validation layout.
      if (this.this$0.initCompleted && this.this$0.beanValidationLayout != null) {
         this.this$0.beanValidationLayout.refresh();
      }

   }
}
