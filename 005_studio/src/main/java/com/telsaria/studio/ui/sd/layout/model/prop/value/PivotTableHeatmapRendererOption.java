/*
 * Models the "heatmap" renderer options element. It holds one key constant, and an optional
 * "colorScaleGeneratorFunction" child becomes a PivotTableFunction under that same tag name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableHeatmapRendererOption extends PivotTableValueModel {

    public static final String COLOR_FUNCTION = "colorScaleGeneratorFunction";

    public PivotTableHeatmapRendererOption() {
        super("heatmap");
    }

    @Override
    protected void readChildren(Element element) {
        // When the function element is absent, no child is added. Only the one element returned by
        // getChild is read.
        Element functionEl = DomUtil.getChild(element, "colorScaleGeneratorFunction");

        if (functionEl != null) {
            PivotTableFunction function = new PivotTableFunction("colorScaleGeneratorFunction");
            function.fromXml(functionEl);
            getChildren().add(function);
        }
    }
}
