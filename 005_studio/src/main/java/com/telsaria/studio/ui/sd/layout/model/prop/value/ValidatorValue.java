/*
 * Models a "validator" element whose attributes and trimmed text body are both kept as string
 * properties, the body under the key "text". On writing, nothing is emitted unless some property
 * holds a non-empty value; then "text" goes back into the element body and every other key becomes
 * an attribute.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class ValidatorValue extends ValueModel {

    public ValidatorValue() {
        xmlName = "validator";
    }

    @Override
    protected void readChildren(Element element) {

    }

    @Override
    protected void readProperties(Element element) {
        super.readProperties(element);
        // trimToNull turns whitespace-only text into null, so a body holding only spaces adds no
        // "text" property.
        String textContent = StringUtils.trimToNull(DomUtil.getText(element));
        if (!Strings.isNullOrEmpty(textContent)) {
            getProperties().put("text", new PropertyValue(textContent));
        }
    }

    @Override
    public void toXml(Element parentEl, App app) {
        // Each value is cast to String here, so property values of this model must be Strings; a
        // model whose values are all null or empty writes no element at all.
        boolean propertyFound = false;
        for (PropertyValue propertyValue : getProperties().values()) {
            if (propertyValue.getValue() != null && !Strings.isNullOrEmpty((String)propertyValue.getValue())) {
                propertyFound = true;
            }
        }
        if (propertyFound) {
            super.toXml(parentEl, app);
        }
    }

    @Override
    protected void writeProperties(Element el) {
        for (String property : getProperties().keySet()) {
            PropertyValue value = getProperties().get(property);
            // Unlike the base writeProperties, id gets no exception here: any value in PARENT
            // state is left out.
            if (value.getValue() != null
                    && !Strings.isNullOrEmpty((String)value.getValue())
                    && value.getState() != InheritanceState.PARENT) {
                if (property.equals("text")) {
                    el.setTextContent((String) value.getValue());
                } else {
                    el.setAttribute(property, (String) value.getValue());
                }
            }
        }
    }


}
