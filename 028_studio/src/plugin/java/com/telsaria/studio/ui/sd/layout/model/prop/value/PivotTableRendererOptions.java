package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * The renderer options of a pivot table: an optional c3 and an optional heatmap option.
 */
public class PivotTableRendererOptions extends PivotTableValueModel {

    public PivotTableRendererOptions() {
        super("rendererOptions");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // Each option block is read at most once; c3 is always added before heatmap.
        XmlTag c3Tag = xmlTag.findFirstSubTag("chart:c3");
        if (c3Tag != null) {
            PivotTableC3RendererOption c3RendererOption = new PivotTableC3RendererOption();
            c3RendererOption.fromXml(c3Tag);
            getChildren().add(c3RendererOption);
        }

        XmlTag heatmapTag = xmlTag.findFirstSubTag("chart:heatmap");
        if (heatmapTag != null) {
            PivotTableHeatmapRendererOption heatmapRendererOption = new PivotTableHeatmapRendererOption();
            heatmapRendererOption.fromXml(heatmapTag);
            getChildren().add(heatmapRendererOption);
        }
    }
}
