/*
 * Models a "validator" element whose attributes become properties and whose trimmed text content,
 * if any, is stored under the extra key "text". Writing reverses this: "text" goes back as element
 * content and every other non-empty value becomes an attribute. The element is skipped entirely
 * when no property holds a non-empty string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import java.util.Set;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class ValidatorValue extends ValueModel {

    public ValidatorValue() {
        this.xmlName = "validator";
    }

    @Override
    protected void readChildren(Element element) {
    }

    @Override
    protected void readProperties(Element element) {
        super.readProperties(element);

        String text = DomUtil.getText(element);
        // trimToNull turns whitespace-only text into null, so an empty validator element gets no
        // "text" entry.
        text = StringUtils.trimToNull(text);
        if (!Strings.isNullOrEmpty(text)) {
            getProperties().put("text", new PropertyValue(text));
        }
    }

    @Override
    public void toXml(Element parent, App app) {
        boolean hasProperty = false;
        for (PropertyValue pv : getProperties().values()) {
            if (pv.getValue() != null && !Strings.isNullOrEmpty((String) pv.getValue())) {
                hasProperty = true;
            }
        }
        if (hasProperty) {
            super.toXml(parent, app);
        }
    }

    @Override
    protected void writeProperties(Element element) {
        Set<String> propertyNames = getProperties().keySet();
        for (String name : propertyNames) {
            PropertyValue propValue = this.getProperties().get(name);

            // Unlike the base class, a PARENT-state value is skipped here even when its key is
            // "id".
            if (propValue.getValue() != null
                    && !Strings.isNullOrEmpty((String) propValue.getValue())
                    && propValue.getState() != InheritanceState.PARENT) {

                if (name.equals("text"))
                    element.setTextContent((String) propValue.getValue());
                else
                    element.setAttribute(name, (String) propValue.getValue());
            }
        }
    }

}
