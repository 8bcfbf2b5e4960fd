package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * The heatmap renderer option, with an optional color scale generator function.
 */
public class PivotTableHeatmapRendererOption extends PivotTableValueModel {

    public static final String COLOR_FUNCTION = "colorScaleGeneratorFunction";

    public PivotTableHeatmapRendererOption() {
        super("heatmap");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // The function model gets the same element name, so it keeps that tag.
        XmlTag functionTag = xmlTag.findFirstSubTag("chart:" + COLOR_FUNCTION);
        if (functionTag != null) {
            PivotTableFunction function = new PivotTableFunction(COLOR_FUNCTION);
            function.fromXml(functionTag);
            getChildren().add(function);
        }
    }
}
