package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * Single renderer entry keyed by TYPE, no nested elements.
 */
public class PivotTableRenderer extends PivotTableValueModel {

    public static final String TYPE = "type";

    public PivotTableRenderer() {
        super("renderer");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
    }
}
