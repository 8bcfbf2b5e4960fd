/*
 * Refreshes the bean-validation layout when fired, only after the panel finishes initializing and
 * only if that layout exists; otherwise it does nothing.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

class AttributePropertiesPanel$BeanValidationAction implements PropertyAction {
   final AttributePropertiesPanel panel;

   AttributePropertiesPanel$BeanValidationAction(AttributePropertiesPanel panel) {
      this.panel = panel;
   }

   public void fire(String fieldId) {
      if (this.panel.initCompleted && this.panel.beanValidationLayout != null) {
         this.panel.beanValidationLayout.refresh();
      }

   }
}
