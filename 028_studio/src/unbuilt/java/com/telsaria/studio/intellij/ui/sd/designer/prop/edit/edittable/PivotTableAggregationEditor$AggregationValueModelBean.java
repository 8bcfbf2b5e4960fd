package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.edittable;

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.util.text.StringUtil;

/**
 * Bean for the aggregation form. "function" is stored as a PivotTableFunction child of the model
 * rather than as a plain property.
 */
class AggregationValueModelBean extends ValueModelBean<ValueModel> {

    public AggregationValueModelBean(ValueModel valueModel) {
        super(valueModel);

        // "custom" has no property of its own on the model. It is registered as an extra Boolean
        // that defaults to false.
        additionalPropertyInfos.add(new ModelPropertyInfo("custom")
                .defaultValue(false).typeClass(Boolean.class));
    }

    @Override
    public Object getPropertyValue(String propertyName) {
        if ("function".equals(propertyName)) {
            PivotTableFunction functionModel = PivotTableAggregationEditor.findFunctionModel(valueModel);

            // Null when the model has no function child.
            return functionModel == null ? null : functionModel.getPropertyValue("function");
        }
        else {
            return super.getPropertyValue(propertyName);
        }
    }

    @Override
    public void setPropertyValue(String propertyName, Object propertyValue) {
        if ("function".equals(propertyName)) {
            // the function is stored as a PivotTableFunction child of the model
            PivotTableFunction functionModel = PivotTableAggregationEditor.findFunctionModel(valueModel);

            // The old child is removed first, so an empty or non-string value leaves no function
            // child at all.
            valueModel.getChildren().remove(functionModel);

            if (propertyValue instanceof String && StringUtil.isNotEmpty((String)propertyValue)) {
                functionModel = new PivotTableFunction("function");
                functionModel.setPropertyValue("function", propertyValue);

                valueModel.getChildren().add(functionModel);
            }
        }
        else {
            super.setPropertyValue(propertyName, propertyValue);
        }
    }
}
