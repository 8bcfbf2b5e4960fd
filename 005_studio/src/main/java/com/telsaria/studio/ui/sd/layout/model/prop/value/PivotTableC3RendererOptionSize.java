/*
 * Models the chart-namespace "size" element. Its readChildren is empty, so no nested elements
 * become child models, and HEIGHT and WIDTH are its key constants.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import org.w3c.dom.Element;

public class PivotTableC3RendererOptionSize extends PivotTableValueModel {

    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";

    public PivotTableC3RendererOptionSize() {
        super("size");
    }

    @Override
    protected void readChildren(Element element) {
    }
}
