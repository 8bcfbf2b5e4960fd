/*
 * Reads the "rendererOptions" element, which holds at most one option block per renderer kind.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableRendererOptions extends PivotTableValueModel {

    public PivotTableRendererOptions() {
        super("rendererOptions");
    }

    @Override
    protected void readChildren(Element element) {
        // Only the c3 and heatmap child elements are looked up, each at most once; c3 is added
        // first, so the children keep that order whatever the XML order, and a missing block adds
        // nothing.
        Element c3Elem = DomUtil.getChild(element, "c3");
        if (c3Elem != null) {
            PivotTableC3RendererOption pivotTableProperty = new PivotTableC3RendererOption();
            pivotTableProperty.fromXml(c3Elem);
            getChildren().add(pivotTableProperty);
        }

        Element heatmapElem = DomUtil.getChild(element, "heatmap");
        if (heatmapElem != null) {
            PivotTableHeatmapRendererOption pivotTableProperty = new PivotTableHeatmapRendererOption();
            pivotTableProperty.fromXml(heatmapElem);
            getChildren().add(pivotTableProperty);
        }
    }

}
