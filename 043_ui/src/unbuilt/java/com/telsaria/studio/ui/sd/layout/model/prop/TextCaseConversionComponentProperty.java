/*
 * Object property "caseConversion" for components implementing CaseConversionSupported, default
 * CaseConversion.NONE, offering every CaseConversion constant as a strict option. XML is read by
 * passing the attribute value to CaseConversion.parse. Component reads return the current
 * conversion, and writes parse the value's string form. Other component types read as null and
 * ignore writes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.CaseConversionSupported;
import com.telsaria.studio.ui.sd.layout.gui.impl.CaseConversionSupported.CaseConversion;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class TextCaseConversionComponentProperty extends ComponentProperty {

    /**
     * Built once in the enum's declaration order, kept by the LinkedHashSet; getOptions returns
     * this same instance.
     */
    private Set<Object> options;

    public TextCaseConversionComponentProperty() {
        super("caseConversion", Type.OBJECT, CaseConversion.NONE, CaseConversionSupported.class);

        this.options = new LinkedHashSet<>(Arrays.asList(CaseConversion.values()));
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof CaseConversionSupported) {
            CaseConversionSupported convertor = (CaseConversionSupported) component;

            return convertor.getCaseConversion();
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // A null value leaves the conversion unchanged rather than resetting it to NONE.
        if (component instanceof CaseConversionSupported
                && value != null) {
            CaseConversionSupported convertor = (CaseConversionSupported) component;
            // The value is turned into text and parsed, so both an enum constant and its text form
            // can be passed, as far as CaseConversion.parse accepts them.
            convertor.setCaseConversion(CaseConversion.parse(value.toString()));
        }
    }

    @Override
    public CaseConversion fromXml(XmlTag node) {
        // The attribute value goes to CaseConversion.parse as read, with no empty-string or
        // missing-attribute check here.
        return CaseConversion.parse(node.getAttributeValue(getProperty()));
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen metaClass) {
        return options;
    }
}
