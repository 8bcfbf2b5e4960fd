/*
 * Models one "derivedProperty" element with a CAPTION key. An optional nested "function" element
 * becomes its single PivotTableFunction child.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableDerivedProperty extends PivotTableValueModel {

    public static final String CAPTION = "caption";

    public PivotTableDerivedProperty() {
        super("derivedProperty");
    }

    @Override
    protected void readChildren(Element element) {
        // DomUtil.getChild yields one matching element or null. A missing function therefore adds
        // nothing, and the children list stays empty.
        Element functionEl = DomUtil.getChild(element, "function");

        if (functionEl != null) {
            PivotTableFunction function = new PivotTableFunction("function");
            function.fromXml(functionEl);
            getChildren().add(function);
        }
    }
}
