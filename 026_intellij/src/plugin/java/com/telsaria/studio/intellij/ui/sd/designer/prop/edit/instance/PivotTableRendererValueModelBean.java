/*
 * Adapts a pivot table renderer options tree to flat property access, so a form can read and write
 * "width", "height" and "function" by name. Each name maps to a fixed path of child nodes under
 * the root: width and height sit in a size node inside a C3 renderer option, and function sits in
 * a function node inside a heatmap renderer option. Reads walk the path and give null when any
 * node on it is absent. Writes build missing nodes on demand and detach the option node again once
 * its last value is cleared.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableC3RendererOption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableC3RendererOptionSize;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableHeatmapRendererOption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRendererOptions;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

class PivotTableRendererValueModelBean extends ValueModelBean<PivotTableRendererOptions> {
    public PivotTableRendererValueModelBean(PivotTableRendererOptions valueModel) {
        super(valueModel);
    }

    @Override
    public Object getPropertyValue(String propertyName) {
        // Stays null for any other property name and whenever a node on the path is missing, so
        // the read yields null rather than failing.
        ValueModel value = null;
        if ("width".equals(propertyName) || "height".equals(propertyName)) {
            ValueModel optionModel = PivotTableRendererOptionsEditor.findValueModel(valueModel, PivotTableC3RendererOption.class);
            if (optionModel != null) {
                value = PivotTableRendererOptionsEditor.findValueModel(optionModel, PivotTableC3RendererOptionSize.class);
            }
        } else if ("function".equals(propertyName)) {
            ValueModel heatmapModel = PivotTableRendererOptionsEditor.findValueModel(valueModel, PivotTableHeatmapRendererOption.class);
            if (heatmapModel != null) {
                value = PivotTableRendererOptionsEditor.findValueModel(heatmapModel, PivotTableFunction.class);
            }
        }
        return value == null ? null : value.getPropertyValue(propertyName);
    }

    @Override
    public void setPropertyValue(String propertyName, Object value) {
        if ("width".equals(propertyName) || "height".equals(propertyName)) {
            ValueModel optionModel = PivotTableRendererOptionsEditor.findValueModel(valueModel, PivotTableC3RendererOption.class);
            // A null write with no C3 option present has nothing to clear, so it returns before
            // any empty nodes are created.
            if (optionModel == null) {
                if (value == null) {
                    return;
                }
                optionModel = new PivotTableC3RendererOption();
                valueModel.getChildren().add(optionModel);
            }

            ValueModel sizeModel = PivotTableRendererOptionsEditor.findValueModel(optionModel, PivotTableC3RendererOptionSize.class);
            if (sizeModel == null) {
                sizeModel = new PivotTableC3RendererOptionSize();
                optionModel.getChildren().add(sizeModel);
            }

            // Clearing drops the key, and once neither width nor height remains the entire C3
            // option node is detached from the root along with everything under it. If the option
            // existed without a size node, the null write still creates one above, finds it empty
            // here and detaches the option.
            if (value == null) {
                sizeModel.getProperties().remove(propertyName);
                if (sizeModel.getProperties().isEmpty()) {
                    valueModel.getChildren().remove(optionModel);
                }
            } else {
                // Values are stored as text, so an Integer 300 for width becomes "300".
                sizeModel.setPropertyValue(propertyName, value.toString());
            }
        } else if ("function".equals(propertyName)) {
            ValueModel heatmapModel = PivotTableRendererOptionsEditor.findValueModel(valueModel, PivotTableHeatmapRendererOption.class);
            if (heatmapModel == null) {
                if (value == null)
                    return;
                heatmapModel = new PivotTableHeatmapRendererOption();
                valueModel.getChildren().add(heatmapModel);
            }

            ValueModel functionModel = PivotTableRendererOptionsEditor.findValueModel(heatmapModel, PivotTableFunction.class);
            if (functionModel == null) {
                // A missing function node is created with the fixed argument
                // "colorScaleGeneratorFunction" before the value is set on it.
                functionModel = new PivotTableFunction("colorScaleGeneratorFunction");
                heatmapModel.getChildren().add(functionModel);
            }

            if (value == null) {
                functionModel.getProperties().remove(propertyName);
                // The same pruning as for size applies here: removing the last function property
                // detaches the whole heatmap option from the root.
                if (functionModel.getProperties().isEmpty()) {
                    valueModel.getChildren().remove(heatmapModel);
                }
            } else {
                functionModel.setPropertyValue(propertyName, value.toString());
            }
        }
    }
}
