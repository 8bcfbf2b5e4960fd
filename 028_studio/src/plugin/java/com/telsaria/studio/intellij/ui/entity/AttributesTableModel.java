/*
 * Backs the Swing table of entity attributes, one EntityAttributeBean per row, with name, type and
 * column shown as strings. Attributes enter only through addBean or addBeanAfter, which wrap each
 * EntityAttribute in a new bean and hand it to the base class row storage. The type column is
 * computed per row by getTypeValue.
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

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;

public class AttributesTableModel extends CubaAbstractTableModel<EntityAttributeBean> {

    /**
     * Runs the base class init() as soon as the model is built.
     */
    public AttributesTableModel() {
        init();
    }

    @Override
    protected List<ColumnMetaInfo<EntityAttributeBean, ?>> createColumnMetaInfo() {
        return ImmutableList.of(
                new ColumnMetaInfo<>("name", EntityAttributeBean::getName, String.class),
                new ColumnMetaInfo<>("type", this::getTypeValue, String.class),
                new ColumnMetaInfo<>("column", EntityAttributeBean::getColumn, String.class)
        );
    }

    /**
     * Inserts just below linkAfter: if linkAfter sits at index 2, the new bean goes to index 3. If
     * indexOf returns -1 for an absent bean, the row lands at index 0. The cast throws
     * ClassCastException for any attribute that is not an EntityAttributeModel.
     */
    public EntityAttributeBean addBeanAfter(EntityAttributeBean linkAfter, EntityAttribute newAttribute) {
        EntityAttributeBean bean = new EntityAttributeBean((EntityAttributeModel) newAttribute);
        int idx = indexOf(linkAfter);
        addRowAt(++idx, bean);
        return bean;
    }

    public EntityAttributeBean addBean(EntityAttribute attribute) {
        EntityAttributeBean bean = new EntityAttributeBean((EntityAttributeModel) attribute);
        addRow(bean);
        return bean;
    }

    @Nullable
    private String getTypeValue(EntityAttributeBean bean) {
        if (bean != null) {
            if (bean.getMappingType() == MappingType.ENUM
                    && bean.getType() instanceof com.telsaria.studio.backend.model.Enum) {
                return ((com.telsaria.studio.backend.model.Enum) bean.getType()).getClassName();
            }
            return ObjectUtils.toString(bean.getType());
        }

        return null;
    }
}
