/*
 * Propagates a column rename into the entity's indexes and then records the new column in
 * attributePrev, so the next change compares against it.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;

import org.apache.commons.lang.StringUtils;

class AttributePropertiesPanel$ColumnChangeAction implements PropertyAction {
   final AttributePropertiesPanel panel;

   AttributePropertiesPanel$ColumnChangeAction(AttributePropertiesPanel panel) {
      this.panel = panel;
   }

   public void fire(String fieldId) {
      String column = (String)this.panel.props.getPropertyValue(fieldId);
      String oldColumn = this.panel.attributePrev.getColumn();
      // For example, changing "code" to "item_code" updates the indexes; a blank old column skips
      // the update, while a null new column still triggers it.
      if (StringUtils.isNotBlank(oldColumn) && !oldColumn.equals(column)) {
         EntityDesignHelper.updateColumnInIndex(oldColumn, column, this.panel.entity);
      }

      this.panel.attributePrev.setColumn(column);
   }
}
