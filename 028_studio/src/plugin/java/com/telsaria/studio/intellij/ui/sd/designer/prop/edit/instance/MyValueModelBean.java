/*
 * Maps flat editor property names onto a nested renderer-options tree: "height" and "width" live
 * on a size node under a C3 renderer option, and "function" lives on a function node under a
 * heatmap renderer option. Reads and writes both walk the tree with
 * PivotTableRendererOptionsEditor.findValueModel, one level at a time. Reads return null when any
 * level is absent. Writes build missing levels on demand and prune them again when a value is
 * cleared. Any other property name is ignored.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableC3RendererOption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableC3RendererOptionSize;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableHeatmapRendererOption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRendererOptions;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

class MyValueModelBean extends ValueModelBean<PivotTableRendererOptions> {
    final /*unused*/ PivotTableRendererOptionsEditor editor;

    public MyValueModelBean(PivotTableRendererOptionsEditor editor, PivotTableRendererOptions valueModel) {
        super(valueModel);
        this.editor = editor;
    }

    @Override
    public String getStringValue(String propertyName) {
        // Stays null for unknown names or a missing level, so the method returns null rather than
        // failing.
        ValueModel valueModel = null;
        if ("height".equals(propertyName) || "width".equals(propertyName)) {
            ValueModel c3ValueModel = PivotTableRendererOptionsEditor.findValueModel(this.valueModel, PivotTableC3RendererOption.class);
            if (c3ValueModel != null) {
                valueModel = PivotTableRendererOptionsEditor.findValueModel(c3ValueModel, PivotTableC3RendererOptionSize.class);
            }
        } else if ("function".equals(propertyName)) {
            ValueModel heatmapValueMode = PivotTableRendererOptionsEditor.findValueModel(this.valueModel, PivotTableHeatmapRendererOption.class);
            if (heatmapValueMode != null) {
                valueModel = PivotTableRendererOptionsEditor.findValueModel(heatmapValueMode, PivotTableFunction.class);
            }
        }
        // The cast holds for values written through setPropertyValue, which stores them with
        // toString.
        return valueModel == null ? null : (String) valueModel.getPropertyValue(propertyName);
    }

    @Override
    public void setPropertyValue(String propertyName, Object propertyValue) {
        // These three locals hold the root, the renderer option and the leaf node; the shared
        // removal step needs all three.
        ValueModel valueModel;
        ValueModel childValueModel;
        ValueModel childValueModel2;
        if ("height".equals(propertyName) || "width".equals(propertyName)) {
            valueModel = this.valueModel;
            childValueModel = PivotTableRendererOptionsEditor.findValueModel(valueModel, PivotTableC3RendererOption.class);
            if (childValueModel == null) {
                // Clearing a value whose option node does not exist returns here, so a null write
                // never adds an option node.
                if (propertyValue == null) {
                    return;
                }
                childValueModel = new PivotTableC3RendererOption();
                valueModel.getChildren().add(childValueModel);
            }

            childValueModel2 = PivotTableRendererOptionsEditor.findValueModel(childValueModel, PivotTableC3RendererOptionSize.class);
            // If the option exists but has no size node, a null write still creates one here; the
            // removal step then finds it empty and detaches the whole C3 option.
            if (childValueModel2 == null) {
                childValueModel2 = new PivotTableC3RendererOptionSize();
                childValueModel.getChildren().add(childValueModel2);
            }
        } else if ("function".equals(propertyName)) {
            valueModel = this.valueModel;
            childValueModel = PivotTableRendererOptionsEditor.findValueModel(valueModel, PivotTableHeatmapRendererOption.class);
            if (childValueModel == null) {
                if (propertyValue == null) {
                    return;
                }
                childValueModel = new PivotTableHeatmapRendererOption();
                valueModel.getChildren().add(childValueModel);
            }
            childValueModel2 = PivotTableRendererOptionsEditor.findValueModel(childValueModel, PivotTableFunction.class);
            if (childValueModel2 == null) {
                // New function nodes are always built with this fixed name argument.
                childValueModel2 = new PivotTableFunction("colorScaleGeneratorFunction");
                childValueModel.getChildren().add(childValueModel2);
            }
        } else {
            // Unknown property names leave the tree untouched.
            return;
        }

        // clearing the last property drops the whole renderer option
        if (propertyValue == null) {
            childValueModel2.getProperties().remove(propertyName);
            if (childValueModel2.getProperties().isEmpty()) {
                // This removes the option node from the root, together with every child it holds,
                // not only the emptied leaf.
                valueModel.getChildren().remove(childValueModel);
            }
        } else {
            // The value is stored as its string form, so an Integer 300 for "width" is kept as
            // "300".
            childValueModel2.setPropertyValue(propertyName, propertyValue.toString());
        }
    }
}
