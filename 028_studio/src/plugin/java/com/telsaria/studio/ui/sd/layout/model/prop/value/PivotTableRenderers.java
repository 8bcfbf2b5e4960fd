package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * The renderers of a pivot table; DEFAULT is a property key of the renderers element itself.
 */
public class PivotTableRenderers extends PivotTableValueModel {

    public static final String DEFAULT = "default";

    public PivotTableRenderers() {
        super("renderers");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // Only renderer children are kept, in document order.
        for (XmlTag childTag : xmlTag.findSubTags("chart:renderer")) {
            PivotTableRenderer value = new PivotTableRenderer();
            value.fromXml(childTag);
            getChildren().add(value);
        }
    }
}
