/*
 * Table editor for the list of string values of a pivot table inclusion property. activate turns
 * the property's PivotTablePropertyValue children into single-column rows. buildValue writes the
 * rows back into the same property object, or into a new one when none was set.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel.ColumnMetaInfo;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableInclusionProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTablePropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

public class InclusionPropertyValueEditor extends ObjectPropertyEditableTableEditor {

    public InclusionPropertyValueEditor(Project project) {
        super(project);
        setTitle("Values");
    }

    @Override
    protected ValueModelBean createNewItem() {
        // Each new row wraps a fresh PivotTablePropertyValue whose only edited column is "value".
        return new ValueModelBean(new PivotTablePropertyValue());
    }

    @Override
    protected List<ColumnMetaInfo<ValueModelBean, ?>> createColumnMetaInfo() {
        return ContainerUtil.immutableList(createStringEditableColumn("value"));
    }

    @Override
    protected void activate() {
        if (value == null) {
            model.setData(Collections.emptyList());
        } else {
            // Only PivotTablePropertyValue children become rows; because buildValue clears all
            // children, any other child type is dropped on save.
            List<ValueModelBean> items = StreamEx.of(value.getChildren())
                    .select(PivotTablePropertyValue.class)
                    .map(item -> new ValueModelBean(item))
                    .toList();

            model.setData(items);
        }
    }

    @Override
    protected ValueModel buildValue() {
        // The existing value is updated in place, so the returned object is the same instance that
        // was loaded, unless it was null.
        PivotTableInclusionProperty result = (PivotTableInclusionProperty) value;

        if (result == null) {
            result = new PivotTableInclusionProperty();
        }

        // Clearing first keeps removed or reordered rows from leaving stale children behind.
        result.getChildren().clear();
        for (ValueModelBean item : model.getData()) {
            result.getChildren().add(item.getValueModel());
        }

        return result;
    }
}
