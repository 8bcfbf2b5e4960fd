/*
 * Models a validator element whose body holds script text. Reading stores that text as a
 * script-text property. When writing, writeProperties moves the script text into a field, and
 * writeChildren then puts it in the tag body, so writeProperties has to run before writeChildren.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.xml.XmlTag;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ValidatorsValue$CustomValidatorElement extends ValidatorsValue$ValidatorElement {

    /**
     * This is set only by writeProperties and read by writeChildren; until the first write with a
     * script-text property it stays null and no body text is written.
     */
    private PropertyValue scriptText; 
    
    public ValidatorsValue$CustomValidatorElement(String name) {
        super(name);
    }

    @Override
    protected void writeChildren(XmlTag tag) {
        super.writeChildren(tag);
        
        Optional.ofNullable(this.scriptText)
            .map(st -> (String)st.getValue())
            .ifPresent(txt -> tag.getValue().setText(txt));
    }

    @Override
    protected void writeProperties(XmlTag tag) {
        Map<String, PropertyValue> properties = getProperties();
        if (properties.containsKey("script-text")) {
            this.scriptText = properties.get("script-text");
            // The key is removed so that the base class does not write the script as an attribute,
            // and it is put back afterwards so the model is left as it was.
            properties.remove("script-text");
            super.writeProperties(tag);
            properties.put("script-text", this.scriptText);
            return;
        } 
        super.writeProperties(tag);
    }

    @Override
    protected void readChildren(XmlTag tag) {
        // Attributes are read here through readProperties, and then the trimmed body text is added
        // under script-text.
        super.readProperties(tag);
        
        String s = StringUtils.trimToNull(tag.getValue().getText());
        if (!Strings.isNullOrEmpty(s)) {
            getProperties().put("script-text", new PropertyValue(s));
        }
    }
   
}
