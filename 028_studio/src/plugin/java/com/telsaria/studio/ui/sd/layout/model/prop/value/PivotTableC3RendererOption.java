/*
 * Reads a pivot table's c3 renderer option and turns its first chart:size sub-tag, if there is
 * one, into a single size child model.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * The c3 renderer option, with an optional size.
 */
public class PivotTableC3RendererOption extends PivotTableValueModel {

    public PivotTableC3RendererOption() {
        super("c3");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // Only the first size sub-tag is read, and any later ones are ignored.
        XmlTag sizeTag = xmlTag.findFirstSubTag("chart:size");
        if (sizeTag != null) {
            PivotTableC3RendererOptionSize size = new PivotTableC3RendererOptionSize();
            size.fromXml(sizeTag);
            getChildren().add(size);
        }
    }
}
