package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;

import org.apache.commons.lang.StringUtils;

class AttributePropertiesPanel$ColumnChangeAction implements PropertyAction {
   final AttributePropertiesPanel this$0;

   AttributePropertiesPanel$ColumnChangeAction(AttributePropertiesPanel panel) {
      this.this$0 = panel;
   }

   public void fire(String fieldId) {
      String column = (String)this.this$0.props.getPropertyValue(fieldId);
      String oldColumn = this.this$0.attributePrev.getColumn();
      // Index entries are renamed only when a non-blank old column differs from the new one.
      // Setting a column for the first time touches no index.
      if (StringUtils.isNotBlank(oldColumn) && !oldColumn.equals(column)) {
         EntityDesignHelper.updateColumnInIndex(oldColumn, column, this.this$0.entity);
      }

      // Recorded so the next change compares against this value.
      this.this$0.attributePrev.setColumn(column);
   }
}
