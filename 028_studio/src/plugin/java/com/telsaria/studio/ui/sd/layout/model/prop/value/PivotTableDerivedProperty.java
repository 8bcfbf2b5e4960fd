package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * One derived property of a pivot table: its caption and an optional function child.
 */
public class PivotTableDerivedProperty extends PivotTableValueModel {

    public static final String CAPTION = "caption";

    public PivotTableDerivedProperty() {
        super("derivedProperty");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // The function child is optional and at most one is read.
        XmlTag functionTag = xmlTag.findFirstSubTag("chart:function");
        if (functionTag != null) {
            PivotTableFunction function = new PivotTableFunction("function");
            function.fromXml(functionTag);
            getChildren().add(function);
        }
    }
}
