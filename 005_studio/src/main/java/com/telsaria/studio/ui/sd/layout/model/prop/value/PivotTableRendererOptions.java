/*
 * Models "rendererOptions", which holds at most one c3 options child and one heatmap options
 * child. Each is read only if present, and c3 is always appended before heatmap.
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
        // Only the element getChild returns is read, so any further "c3" elements are ignored.
        Element chartsEl = DomUtil.getChild(element, "c3");

        if (chartsEl != null) {
            PivotTableC3RendererOption chartsRendererOptions = new PivotTableC3RendererOption();
            chartsRendererOptions.fromXml(chartsEl);
            getChildren().add(chartsRendererOptions);
        }

        // A missing heatmap leaves the list with only the c3 entry, or with nothing if c3 was also
        // absent.
        Element heatmapEl = DomUtil.getChild(element, "heatmap");

        if (heatmapEl != null) {
            PivotTableHeatmapRendererOption heatmapRendererOption = new PivotTableHeatmapRendererOption();
            heatmapRendererOption.fromXml(heatmapEl);
            getChildren().add(heatmapRendererOption);
        }
    }
}
