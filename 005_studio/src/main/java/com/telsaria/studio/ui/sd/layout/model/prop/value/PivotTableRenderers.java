/*
 * Models the "renderers" element with its DEFAULT key. Each direct "renderer" child becomes a
 * PivotTableRenderer, appended in the order the elements appear.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableRenderers extends PivotTableValueModel {

    public static final String DEFAULT = "default";

    public PivotTableRenderers() {
        super("renderers");
    }

    @Override
    protected void readChildren(Element element) {
        // Elements with other names are skipped. With no renderer children the list stays empty.
        List<Element> propertyElements = DomUtil.getChildren(element, "renderer");

        for (Element rendererEl : propertyElements) {
            PivotTableRenderer renderer = new PivotTableRenderer();
            renderer.fromXml(rendererEl);
            getChildren().add(renderer);
        }
    }
}
