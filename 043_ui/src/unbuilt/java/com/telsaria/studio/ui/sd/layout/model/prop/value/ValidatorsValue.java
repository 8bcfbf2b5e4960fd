/*
 * Models a component's validators. Validators inside a validators wrapper element become
 * ValidatorElement children named after their tag, and direct validator sub-tags become
 * CustomValidatorElement children. When writing, each child is routed back to the wrapper or to
 * the component tag according to its XML name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Objects;

public class ValidatorsValue extends ValueModel {

	public static final String VALIDATORS = "validators";
	public static final String VALIDATOR = "validator";
	
	@Override
	protected void readChildren(XmlTag tag) {
		XmlTag validatorsTag = tag.findFirstSubTag(VALIDATORS);
		if (validatorsTag != null) {
			// Every child of the wrapper is taken, whatever its name, and that name becomes the
			// element name.
			for (XmlTag subTag : validatorsTag.getSubTags()) {
		        ValidatorsValue$ValidatorElement v = new ValidatorsValue$ValidatorElement(subTag.getName());
		        v.fromXml(subTag);
		        getChildren().add(v);
		    }
		}

		// Only direct validator sub-tags are read here; validator tags inside the wrapper were
		// already handled by the loop above.
		for (XmlTag subTag : tag.findSubTags(VALIDATOR)) {
	        ValidatorsValue$ValidatorElement v = new ValidatorsValue$CustomValidatorElement(subTag.getName());
	        v.fromXml(subTag);
	        getChildren().add(v);
	    }
	    
	}

    @Override
    protected void writeChildren(XmlTag tag) {
        for (ValueModel v : getChildren()) {
            // Children whose XML name is not validator go into the wrapper, and validator children
            // are written directly under the component tag.
            if (!Objects.equals(v.getXmlName(), VALIDATOR)) {
                // The wrapper is looked up on each pass, so it is created once for the first such
                // child and then reused by the rest.
                XmlTag validatorsTag = tag.findFirstSubTag(VALIDATORS);
                v.toXml(validatorsTag != null ? validatorsTag : CubaXmlUtil.addSubTag(tag,
                        namespaceUri, VALIDATORS));
            } else {
                v.toXml(tag);
            }
        }
    }

}
