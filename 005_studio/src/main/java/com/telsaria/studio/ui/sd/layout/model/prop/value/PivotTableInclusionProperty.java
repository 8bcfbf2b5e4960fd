/*
 * A property element that also reads its direct "value" children into PivotTablePropertyValue
 * models, in document order. It keeps the "property" tag name from PivotTableProperty, whose own
 * readChildren reads nothing.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableInclusionProperty extends PivotTableProperty {
    @Override
    protected void readChildren(Element element) {
        List<Element> valueEls = DomUtil.getChildren(element, "value");

        for (Element valueEl : valueEls) {
            PivotTablePropertyValue value = new PivotTablePropertyValue();
            value.fromXml(valueEl);
            getChildren().add(value);
        }
    }
}
