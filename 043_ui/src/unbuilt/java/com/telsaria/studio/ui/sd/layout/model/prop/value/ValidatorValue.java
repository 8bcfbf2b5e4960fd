/*
 * Models a single validator element whose attributes become properties and whose trimmed body text
 * becomes a text property. When writing, text goes back into the body and other properties become
 * attributes, and the tag is written only when some property has a non-empty value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang3.StringUtils;

public class ValidatorValue extends ValueModel {

    public ValidatorValue() {
        xmlName = "validator";
    }

    @Override
    protected void readChildren(XmlTag tag) {
    }

    @Override
    protected void readProperties(XmlTag tag) {
        super.readProperties(tag);
        
        // The body text is trimmed, so whitespace-only content adds no text property.
        String s = StringUtils.trimToNull(tag.getValue().getText());
        if (!Strings.isNullOrEmpty(s)) {
            getProperties().put("text", new PropertyValue(s));
        }
    }
    
   
    @Override
    public void toXml(XmlTag tag) {
        boolean writeTag = false;
        // The tag is written if at least one property holds a non-empty string; a validator whose
        // properties are all null or "" writes nothing.
        for (PropertyValue p : getProperties().values()) {
            if (p.getValue() != null && !Strings.isNullOrEmpty((String)p.getValue())) {
                writeTag = true;
            }
        }
        if (writeTag) {
            super.toXml(tag);
        }
    }
    
    @Override
    protected void writeProperties(XmlTag tag) {
         for (String ownPropertyName : getProperties().keySet()) {
             PropertyValue pv = getProperties().get(ownPropertyName);
           
             if (pv.getValue() != null &&  !Strings.isNullOrEmpty((String)pv.getValue())) {
                 // Properties inherited from a parent are skipped, so only local values reach the
                 // XML.
                 if (pv.getState() != InheritanceState.PARENT) {
                    // The text property goes into the element body, not into an attribute,
                    // matching how readProperties read it.
                    if (ownPropertyName.equals("text")) {
                        tag.getValue().setText((String)pv.getValue());
                    } else {
                        tag.setAttribute(ownPropertyName, (String)pv.getValue());
                    }
                }
            }
        }
    }
    

}
