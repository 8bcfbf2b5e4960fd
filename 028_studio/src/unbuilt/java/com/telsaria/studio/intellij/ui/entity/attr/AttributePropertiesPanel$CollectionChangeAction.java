/*
 * Shows the orderBy field only when a non-transient attribute's collection type is List; for
 * transient attributes nothing changes.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.model.Datatypes$CollectionDatatype;

class AttributePropertiesPanel$CollectionChangeAction implements PropertyAction {
   private AttributeForm form;
   final AttributePropertiesPanel panel;

   public AttributePropertiesPanel$CollectionChangeAction(AttributePropertiesPanel panel, AttributeForm form) {
      this.panel = panel;
      this.form = form;
   }

   public void fire(String fieldId) {
      if (!this.panel.isTransientField()) {
         Datatypes$CollectionDatatype colType = (Datatypes$CollectionDatatype)this.form.getPropertyValue(fieldId);
         if (Datatypes$CollectionDatatype.List.equals(colType)) {
            this.form.setVisibleField("orderBy", true);
         } else {
            this.form.setVisibleField("orderBy", false);
            // Clearing as well as hiding means switching away from List, for example to Set, drops
            // any orderBy text entered earlier.
            this.form.setPropertyValue("orderBy", null);
         }

      }
   }
}
