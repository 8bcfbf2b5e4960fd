package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * The size of the c3 renderer option; width and height are only property keys, no nested elements.
 */
public class PivotTableC3RendererOptionSize extends PivotTableValueModel {

    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";

    public PivotTableC3RendererOptionSize() {
        super("size");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
    }
}
