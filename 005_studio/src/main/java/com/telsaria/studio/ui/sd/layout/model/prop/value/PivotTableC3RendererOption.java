package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableC3RendererOption extends PivotTableValueModel {

    public PivotTableC3RendererOption() {
        super("c3");
    }

    @Override
    protected void readChildren(Element element) {
        // The size is optional and at most one is read; without it the option has no children.
        Element sizeEl = DomUtil.getChild(element, "size");

        if (sizeEl != null) {
            PivotTableC3RendererOptionSize size = new PivotTableC3RendererOptionSize();
            size.fromXml(sizeEl);
            getChildren().add(size);
        }
    }
}
