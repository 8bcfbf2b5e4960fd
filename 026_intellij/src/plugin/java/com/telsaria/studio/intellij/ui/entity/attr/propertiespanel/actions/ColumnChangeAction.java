/*
 * Keeps the entity's index definitions in step when an attribute's column name is edited. It
 * compares the new value with the column kept in the shared previous-state model, then updates
 * that model.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.intellij.openapi.util.text.StringUtil;

public class ColumnChangeAction implements PropertyAction {
    private final AttributeForm props;
    private final EntityAttributeModel attributePrev;
    private final EntityModel entity;

    public ColumnChangeAction(AttributeForm props, EntityAttributeModel attributePrev, EntityModel entity) {
        this.props = props;
        this.attributePrev = attributePrev;
        this.entity = entity;
    }

    @Override
    public void fire(String changedPropertyId) {
        String column = (String) props.getPropertyValue(changedPropertyId);
        String oldColumn = attributePrev.getColumn();
        // The indexes are updated only when an old column existed and differs. For example, "CODE"
        // to "CODE2" updates them, while "" to "CODE" or "CODE" to "CODE" does not.
        if (!StringUtil.isEmptyOrSpaces(oldColumn) && !oldColumn.equals(column)) {
            EntityDesignHelper.updateColumnInIndex(oldColumn, column, entity);
        }
        // The model is updated even when nothing differed, so the next edit is compared with this
        // value.
        attributePrev.setColumn(column);
    }
}
