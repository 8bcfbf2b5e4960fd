/*
 * Parses the "renderers" element: each "renderer" child becomes a PivotTableRenderer in the
 * children list, in document order. An element with no renderer children leaves the list empty.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableRenderers extends PivotTableValueModel {

    public static final String DEFAULT = "default";

    public PivotTableRenderers() {
        super("renderers");
    }

    @Override
    protected void readChildren(Element element) {
        for (Element elem : DomUtil.getChildren(element, "renderer")) {
            PivotTableRenderer pivotTableRenderer = new PivotTableRenderer();
            pivotTableRenderer.fromXml(elem);
            getChildren().add(pivotTableRenderer);
        }
    }

}
