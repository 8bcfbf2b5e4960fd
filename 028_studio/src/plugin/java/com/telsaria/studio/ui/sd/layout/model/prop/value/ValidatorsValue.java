/*
 * Collects validators of the enclosing element: standard ones grouped under a validators
 * sub-element and custom ones given as direct validator sub-elements. With no tag name of its own,
 * fromXml reads no attributes and toXml writes the children straight into the enclosing tag.
 * Writing routes each child by its exact class, so standard validators share one validators group
 * while custom ones sit beside it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class ValidatorsValue extends ValueModel {

    public static final String VALIDATORS = "validators" ;
    public static final String VALIDATOR = "validator";

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // Each sub-element of the validators group becomes a ValidatorElement named after its own
        // tag, so any validator tag name is kept as is.
        XmlTag validatorsTag = xmlTag.findFirstSubTag(VALIDATORS);
        if(validatorsTag != null) {
            for (XmlTag childTag : validatorsTag.getSubTags()) {
                ValidatorElement validatorElement = new ValidatorElement(childTag.getName());
                validatorElement.fromXml(childTag);
                getChildren().add(validatorElement);
            }
        }

        // Custom validators are read after the standard ones, so all standard children come first
        // in the list.
        for (XmlTag tag : xmlTag.findSubTags(VALIDATOR)) {
            ValidatorElement validatorElement = new CustomValidatorElement(tag.getName());
            validatorElement.fromXml(tag);
            getChildren().add(validatorElement);
        }
    }
    @Override
    protected void writeChildren(XmlTag parent) {
        for (ValueModel child : getChildren()) {
            // standard validators are grouped under <validators>, custom ones are written directly
            if(child.getClass().equals(ValidatorElement.class)) {
                // The group tag is looked up on each pass, so the first standard validator creates
                // it and later ones reuse it.
                XmlTag validatorsTag = parent.findFirstSubTag(VALIDATORS);
                if(validatorsTag == null) {
                    validatorsTag = CubaXmlUtil.addSubTag(parent, namespaceUri, VALIDATORS);
                }
                child.toXml(validatorsTag);
            }
            else {
                child.toXml(parent);
            }
        }
    }

    /**
     * A validator that has only attributes, with a tag name taken from the source element.
     */
    public static class ValidatorElement extends ValueModel {

        @Override
        protected void readChildren(XmlTag xmlTag) {

        }

        public ValidatorElement(String tagName) {
            this.xmlName = tagName;
        }


    }

    public static class CustomValidatorElement extends ValidatorElement {

        private PropertyValue scriptText;
        public CustomValidatorElement(String tagName) {
            super(tagName);
        }

        /**
         * Runs after writeProperties inside toXml, so by this point scriptText holds the value
         * taken out there.
         */
        @Override
        protected void writeChildren(XmlTag xmlTag) {
            super.writeChildren(xmlTag);
            Optional.ofNullable(scriptText)
                    .map(propertyValue -> (String) propertyValue.getValue())
                    .ifPresent(script -> {
                        xmlTag.getValue().setText(script);
                    });
        }

        @Override
        protected void writeProperties(XmlTag xmlTag) {
            // the script text is written as tag body in writeChildren, not as an attribute
            Map<String, PropertyValue> properties = getProperties();
            // It is taken out only while the attributes are written, then put back, so the model
            // keeps it; scriptText holds it for writeChildren.
            if(properties.containsKey("script-text")) {
                scriptText = properties.get("script-text");
                properties.remove("script-text");
                super.writeProperties(xmlTag);
                properties.put("script-text", scriptText);
                return;
            }
            super.writeProperties(xmlTag);
        }

        /**
         * Reads the attributes and then the trimmed body; a non-blank body is stored under
         * script-text for writeChildren to write back.
         */
        @Override
        protected void readChildren(XmlTag xmlTag) {
            super.readProperties(xmlTag);
            String tagText = StringUtils.trimToNull(xmlTag.getValue().getText());
            if(!Strings.isNullOrEmpty(tagText)) {
                getProperties().put("script-text", new PropertyValue(tagText));
            }
        }
    }
}
