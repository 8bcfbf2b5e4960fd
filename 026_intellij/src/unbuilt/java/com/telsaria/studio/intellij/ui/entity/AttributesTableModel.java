/*
 * Table model that lists entity attribute beans as rows showing name, type and column text. Beans
 * are built from attribute models and added either at the end or directly after an existing row,
 * and the new bean is returned so the caller can work with the row it added.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class AttributesTableModel extends CubaAbstractTableModel<EntityAttributeBean> {

    public AttributesTableModel() {
        init();
    }

    @Override
    protected List<ColumnMetaInfo<EntityAttributeBean, ?>> createColumnMetaInfo() {
        // The type column is computed by getTypeValue instead of being read from a bean getter
        // like the other two columns.
        return ImmutableList.of(
                new ColumnMetaInfo<>("name", EntityAttributeBean::getName, String.class),
                new ColumnMetaInfo<>("type", this::getTypeValue, String.class),
                new ColumnMetaInfo<>("column", EntityAttributeBean::getColumn, String.class)
        );
    }

    public EntityAttributeBean addBeanAfter(EntityAttributeBean existingBean, EntityAttribute newAttr) {
        // newAttr must be an EntityAttributeModel; otherwise the cast throws ClassCastException.
        EntityAttributeBean newBean = new EntityAttributeBean((EntityAttributeModel) newAttr);
        // The new row goes directly below existingBean; if indexOf reports -1 for a bean not in
        // the table, the row lands at index 0.
        int index = indexOf(existingBean) + 1;
        addRowAt(index, newBean);
        return newBean;
    }

    public EntityAttributeBean addBean(EntityAttribute newAttr) {
        EntityAttributeBean newBean = new EntityAttributeBean((EntityAttributeModel) newAttr);
        addRow(newBean);
        return newBean;
    }

    @Nullable
    private String getTypeValue(EntityAttributeBean item) {
        if (item != null) {
            // Enum-mapped attributes whose type is a model Enum show that Enum's class name;
            // anything else shows Objects.toString of the type, which is the text "null" when no
            // type is set.
            if (item.getMappingType() == MappingType.ENUM
                    && item.getType() instanceof com.telsaria.studio.backend.model.Enum) {
                return ((com.telsaria.studio.backend.model.Enum) item.getType()).getClassName();
            } else {
                return Objects.toString(item.getType());
            }
        }
        // A null row yields null.
        return null;
    }
}
