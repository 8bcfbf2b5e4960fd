/*
 * Models a validator element whose attributes are ordinary properties and whose non-blank body
 * text is kept under the text key. It is written only when some property holds text, with text
 * going back into the body and the rest into attributes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;

public class ValidatorValue extends ValueModel {

    public ValidatorValue() {
        this.xmlName = "validator";
    }


    @Override
    protected void readChildren(XmlTag xmlTag) {

    }


    @Override
    protected void readProperties(XmlTag xmlTag) {
        super.readProperties(xmlTag);
        // Body text is trimmed, and a blank body stores nothing, so a validator given only by
        // attributes has no text key.
        String tagText = StringUtils.trimToNull(xmlTag.getValue().getText());
        if(!Strings.isNullOrEmpty(tagText)) {
            getProperties().put("text", new PropertyValue(tagText));
        }
    }

    @Override
    public void toXml(XmlTag xmlTag) {
        boolean hasNotNullValue = false;
        for (PropertyValue propertyValue : getProperties().values()) {
            if(propertyValue.getValue() != null && !Strings.isNullOrEmpty((String)propertyValue.getValue())) {
                hasNotNullValue = true;
            }
        }
        if(hasNotNullValue) {
            super.toXml(xmlTag);
        }
    }

    @Override
    protected void writeProperties(XmlTag xmlTag) {
        // Inherited values are skipped here even for the id, unlike the base method, which keeps
        // the id.
        for (String key : getProperties().keySet()) {
            PropertyValue propertyValue = getProperties().get(key);
            if(propertyValue.getValue() != null
                    && !Strings.isNullOrEmpty((String)propertyValue.getValue())
                    && propertyValue.getState() != InheritanceState.PARENT) {
                if(key.equals("text")) {
                    xmlTag.getValue().setText((String) propertyValue.getValue());
                }
                else {
                    xmlTag.setAttribute(key, (String) propertyValue.getValue());
                }
            }
        }
    }


}
